package com.dralenex.android.screens

internal object ForwardExitIndex : (Int) -> Int {
    /**
     * The negated width slides the old step fully off the left edge.
     */
    override fun invoke(it: Int) = -it
}
