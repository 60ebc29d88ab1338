/*
 * Immutable record of one request to swap seats between two actors.
 */
package com.dralenex.android.multiplayer

data class SeatSwapRequest(val id: String, val fromActorNr: Int, val toActorNr: Int, val fromName: String)
