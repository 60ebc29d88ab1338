package com.dralenex.android.multiplayer

/**
 * Runs for the Photon listener's onRosterChanged: rebuilds the lobby roster and the name map.
 * On the host it also seats newcomers in free seats, frees seats whose actors have left the room
 * (bots excepted) and, while a game is in progress, hands a bot-held seat back to a newly arrived
 * player whose name matches that seat's original occupant.
 */
internal class RosterChangedAction(
    private val manager: MultipeerManager,
    private val actorNumbers: IntArray,
    private val names: Array<String>
) : () -> Unit {
    override fun invoke() {
        val previouslyKnown = manager.lastObservedActorNames
        val current = LinkedHashMap<Int, String>()
        manager.players.clear()
        for (i in actorNumbers.indices) {
            val actor = actorNumbers[i]
            val name = names.getOrNull(i) ?: "Player"
            manager.players.add(MultipeerManager.LobbyPlayer(actor, name))
            manager.nameByActor[actor] = name
            current[actor] = name
        }
        // Baseline for telling new arrivals apart on the next roster change.
        manager.lastObservedActorNames = current
        if (manager.role != MultipeerManager.Role.HOST) return
        // Host self-heal: put newcomers in the first free seat, then free seats whose actors are
        // no longer in the room.
        var seatsChanged = false
        val assignments = manager.seatAssignments.copyOf()
        for (actor in actorNumbers) {
            if (actor == manager.localActorNumber) continue // the host seats itself on joining
            if (assignments.contains(actor)) continue
            val emptySeat = (0..3).firstOrNull { assignments[it] == -1 }
            if (emptySeat != null) {
                assignments[emptySeat] = actor
                seatsChanged = true
            }
        }
        // Bot actors are not members of the Photon room, so they never appear in actorNumbers;
        // they are skipped here rather than evicted.
        val liveSet = actorNumbers.toHashSet()
        for (seat in 0 until 4) {
            val actor = assignments[seat]
            if (actor == -1) continue
            if (MultipeerManager.isBotActor(actor)) continue
            if (actor !in liveSet) {
                assignments[seat] = -1
                seatsChanged = true
            }
        }
        if (seatsChanged) {
            manager.seatAssignments = assignments
            manager.broadcastSeatMap()
        }
        // During a game, give a bot-held seat back to a player who just arrived under the name
        // that seat originally had.
        if (manager.isGameInProgress) {
            for ((seat, originalName) in manager.originalSeatNames.toMap()) {
                if (seat !in 0..3) continue
                if (!MultipeerManager.isBotActor(manager.seatAssignments[seat])) continue
                val fresh = current.entries.firstOrNull { (actor, name) ->
                    actor >= 0 && actor != manager.localActorNumber &&
                        actor !in previouslyKnown &&
                        name.trim().equals(originalName.trim(), ignoreCase = true)
                }?.key ?: continue
                manager.hostReclaimSeatFromBot(seat, fresh)
                manager.onRejoinNeedsStateSync?.invoke(seat, fresh)
            }
        }
    }
}
