/*
 * Wraps the multiplayer manager's deny-quit-vote action as a no-argument callback.
 */
package com.dralenex.android.game

import com.dralenex.android.multiplayer.MultipeerManager

class GameScreenDenyQuitVote(
    private val mp: MultipeerManager,
) : () -> Unit {
    override fun invoke() {
        mp.denyQuitVote()
    }
}
