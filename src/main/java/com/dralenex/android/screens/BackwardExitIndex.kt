package com.dralenex.android.screens

internal object BackwardExitIndex : (Int) -> Int {
    /**
     * The positive full width pushes the outgoing step off the right edge.
     */
    override fun invoke(it: Int) = it
}
