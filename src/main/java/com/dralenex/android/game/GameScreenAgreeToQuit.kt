/*
 * Wraps the multiplayer manager's agree-to-quit action as a no-argument callback.
 */
package com.dralenex.android.game

import com.dralenex.android.multiplayer.MultipeerManager

class GameScreenAgreeToQuit(
    private val mp: MultipeerManager,
) : () -> Unit {
    override fun invoke() {
        mp.agreeToQuit()
    }
}
