package com.dralenex.android

import androidx.compose.runtime.MutableState

// Dralenex-only toggle from the host settings.
internal class DralenexOnlyHandler(
    private val hostDralenexOnly: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * StartOnlineGameHandler copies this value into the setup it broadcasts.
     */
    override fun invoke(dralenexOnly: Boolean) { hostDralenexOnly.value = dralenexOnly }
}
