/*
 * Wraps the multiplayer manager's start-quit-vote action as a no-argument callback.
 */
package com.dralenex.android.game

import com.dralenex.android.multiplayer.MultipeerManager

class GameScreenStartQuitVote(
    private val manager: MultipeerManager,
) : () -> Unit {
    override fun invoke() = manager.startQuitVote()
}
