package com.dralenex.android.multiplayer

import android.util.Log

/** Runs for the Photon listener's onError: stores the message and logs it. */
internal class ErrorAction(
    private val manager: MultipeerManager,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        manager.lastErrorMessage = message
        Log.e("Dralenex/MP", "error: $message")
    }
}
