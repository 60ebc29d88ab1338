/*
 * Forward exit offset: returns -fullWidth, so the old step leaves to the left.
 */
package com.dralenex.android.screens

internal object ForwardExitOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int) = -fullWidth
}
