package com.dralenex.android.screens

// Forward (target step > initial step): old step exits to the left, new content enters from the right.
internal object ForwardEnterOffset : (Int) -> Int {
    /**
     * Receives the full content width, so new content starts one width to the right.
     */
    override fun invoke(fullWidth: Int) = fullWidth
}
