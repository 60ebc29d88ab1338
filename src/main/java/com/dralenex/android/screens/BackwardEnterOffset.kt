package com.dralenex.android.screens

// Backward (target step <= initial step): old step exits to the right, new content enters from the left.
internal object BackwardEnterOffset : (Int) -> Int {
    /**
     * The negative width starts incoming content one full width left of view.
     */
    override fun invoke(fullWidth: Int) = -fullWidth
}
