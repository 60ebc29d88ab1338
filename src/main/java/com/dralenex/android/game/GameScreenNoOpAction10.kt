/*
 * A callback that does nothing, for slots that require an action but need none.
 */
package com.dralenex.android.game

object GameScreenNoOpAction10 : (() -> Unit) {
    override fun invoke() = Unit
}
