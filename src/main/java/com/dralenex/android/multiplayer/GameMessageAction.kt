package com.dralenex.android.multiplayer

/** Runs for the Photon listener's onGameMessage: hands an inbound message to the manager's handler. */
internal class GameMessageAction(
    private val manager: MultipeerManager,
    private val senderActorNr: Int,
    private val json: String
) : () -> Unit {
    override fun invoke() {
        manager.handleIncoming(senderActorNr, json)
    }
}
