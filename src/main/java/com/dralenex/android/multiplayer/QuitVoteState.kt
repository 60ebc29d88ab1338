package com.dralenex.android.multiplayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Compose-observable state for an in-progress quit vote.
 */
class QuitVoteState {
    var active: Boolean by mutableStateOf(false)
        private set
    var initiatorName: String by mutableStateOf("")
        private set
    /** The engine seat index of the initiator. Only valid while [active]. */
    var initiatorEngineSeat: Int by mutableStateOf(-1)
        private set
    /**
     * Engine seat indexes, each present at most once and only added while active.
     */
    val voters: SnapshotStateList<Int> = mutableStateListOf()

    /** Set when a quit vote is cancelled with a denial name. Cleared via
     * [clearDenialNotice] or when a new vote starts. */
    var lastDenialNotice: String? by mutableStateOf(null)
        private set

    /** Number of votes required to actually quit. */
    val requiredCount get() = 4

    fun start(initiator: String, initiatorEngineSeat: Int) {
        active = true
        initiatorName = initiator
        this.initiatorEngineSeat = initiatorEngineSeat
        // Drops any votes left over from an earlier vote, so a new vote always starts from zero.
        voters.clear()
        lastDenialNotice = null
    }

    fun recordVote(engineSeat: Int) {
        if (!active) return
        // A seat already counted is ignored, so each seat adds at most one toward requiredCount.
        // Votes arriving while inactive are dropped.
        if (voters.contains(engineSeat)) return  // dedupe
        voters.add(engineSeat)
    }

    /** End the vote without quitting. [denialName], if given, is kept
     * as [lastDenialNotice]. */
    fun cancel(denialName: String? = null) {
        active = false
        initiatorName = ""
        initiatorEngineSeat = -1
        voters.clear()
        // A plain cancel() also wipes any earlier notice, because denialName defaults to null.
        lastDenialNotice = denialName
    }

    fun clearDenialNotice() { lastDenialNotice = null }
}
