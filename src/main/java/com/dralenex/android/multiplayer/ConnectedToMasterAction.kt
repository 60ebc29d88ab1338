package com.dralenex.android.multiplayer

import android.util.Log

/** Runs for the Photon listener's onConnectedToMaster: logs the region and cluster. */
internal class ConnectedToMasterAction(
    private val region: String,
    private val cluster: String
) : () -> Unit {
    override fun invoke() {
        Log.i("Dralenex/MP", "connected — region=$region cluster=$cluster")
    }
}
