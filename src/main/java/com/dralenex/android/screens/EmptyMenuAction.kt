/*
 * A no-op action object: invoking it does nothing and returns Unit.
 */
package com.dralenex.android.screens

private object EmptyMenuAction : () -> Unit {
    override fun invoke() = Unit
}
