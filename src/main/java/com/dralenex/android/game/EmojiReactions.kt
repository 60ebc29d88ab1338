package com.dralenex.android.game

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Shared in-flight emoji state; each flight gets an increasing id so it
 * can be removed once its animation ends.
 */
class EmojiReactions {

    val flights: SnapshotStateList<EmojiFlight> = mutableStateListOf()
    private var nextId = 1L

    fun addFlight(emoji: String, fromEngineSeat: Int, toEngineSeat: Int, linger: Boolean): Long {
        // Ids start at 1 and only increase, so removeFlight never hits a newer flight.
        val id = nextId++
        flights.add(EmojiFlight(id, emoji, fromEngineSeat, toEngineSeat, linger))
        return id
    }

    fun removeFlight(id: Long) {
        // An unknown or already removed id leaves the list unchanged.
        flights.removeAll { it.id == id }
    }
}
