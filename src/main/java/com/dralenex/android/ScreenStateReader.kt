package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen

// Reads the current screen; used as the snapshotFlow source in
// syncGameInProgress.
internal class ScreenStateReader(
    private val screen: MutableState<Screen>,
) : () -> Screen {
    /**
     * Reading screen.value inside snapshotFlow makes screen changes trigger a new emission.
     */
    override fun invoke(): Screen = screen.value
}
