/*
 * Backward exit offset: returns +fullWidth, so the old step leaves to the right.
 */
package com.dralenex.android.screens

internal object BackwardExitOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int) = fullWidth
}
