/*
 * Tests MultipeerManager directly, with no screen, against a local Relay whose RelayClient sockets
 * act as the other participants. Manager state changes and callbacks run on the Robolectric main
 * looper. awaitMain therefore idles that looper repeatedly and polls a condition until it holds or
 * five seconds pass. hostAnn and join build the usual room: the manager hosts as Ann, and each
 * joiner is a socket peer the test waits on until it is seated. After every test the manager
 * leaves and the relay closes.
 */
package com.dralenex.android.multiplayer

import android.os.Looper
import com.dralenex.android.multiplayer.MultipeerManager.DiscoveredRoom
import com.dralenex.android.multiplayer.MultipeerManager.LobbyPlayer
import com.dralenex.engine.BidValue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Rooms through MultipeerManager over the stand-in Photon library and its relay. The only test class
 * that loads the native library (one class loader per JVM may).
 */
@RunWith(RobolectricTestRunner::class)
class MultipeerManagerTest {
    private val relay = Relay()
    private val manager = MultipeerManager()

    @After
    fun tearDown() {
        manager.leave()
        relay.close()
    }

    /**
     * Each round idles the looper before checking, so posted callbacks run first. The sleep gives
     * the relay and socket threads time to deliver, and check fails with the message once the
     * deadline passes.
     */
    private fun awaitMain(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** The manager hosts Ann's room; returns once the host is in it. */
    private fun hostAnn() {
        manager.hostPublicRoom("Ann", "Ann")
        awaitMain("the host in its room") { manager.isInRoom }
    }

    /** A socket participant joins Ann's room as [name]; returns once the host has seated it. */
    private fun join(name: String): RelayClient = relay.client().also { peer ->
        peer.send("JOIN", "dralenex-Ann", name)
        // JOINED's first field is the actor number given to the peer, and the host must place it
        // in seatAssignments.
        val actor = peer.next("JOINED")[0].toInt()
        awaitMain("$name seated") { actor in manager.seatAssignments }
    }

    /**
     * Returns the sender and the JSON body, skipping MSG frames of other types such as seat maps.
     */
    private fun RelayClient.nextAction(): List<String> =
        generateSequence { next("MSG") }.first { JSONObject(it[1]).optString("type") == "action" }

    @Test
    fun browserSeesTheHostedRoomAndJoinsIt() {
        relay.client().use { host ->
            host.send("HOST", "dralenex-Cy", "Cy", "1234", "Cy")
            host.next("ROSTER")
            manager.startBrowsing("Bo")
            awaitMain("the room list") { manager.discoveredRooms.isNotEmpty() }
            // The room comes back with its id, the host's name and a count of one player.
            assertEquals(listOf(DiscoveredRoom("dralenex-Cy", "Cy", 1, true)), manager.discoveredRooms.toList())
            assertEquals(false, manager.isConnecting)

            manager.joinDiscoveredRoom(manager.discoveredRooms[0])
            assertEquals(listOf("1", "Cy", "2", "Bo"), host.next("ROSTER"))
            host.send("SEND", """{"type":"seat_map","seats":[1,2,-1,-1],"bots":{}}""")
            // Bo sits in lobby seat 1, which the manager reports as engine seat 3 for the client.
            awaitMain("the host's seat map") { manager.localEngineSeat == 3 }
            assertEquals(MultipeerManager.Role.CLIENT, manager.role)
            assertEquals(2, manager.localActorNumber)
        }
    }

    @Test
    fun joiningPeerTakesASeatShowsInTheRosterAndGetsTheSeatMap() {
        hostAnn()
        // Host actor 1 takes lobby seat 0, and -1 marks the three free seats.
        assertArrayEquals(intArrayOf(1, -1, -1, -1), manager.seatAssignments)
        join("Bo").use { bo ->
            val (sender, json) = bo.next("MSG")
            assertEquals("1", sender)
            assertEquals("[1,2,-1,-1]", JSONObject(json).getJSONArray("seats").toString())
            assertEquals(listOf(LobbyPlayer(1, "Ann"), LobbyPlayer(2, "Bo")), manager.players.toList())
            // Lobby seat 1 maps to engine seat 3.
            assertEquals("Bo", manager.nameForEngineSeat(3))
        }
    }

    @Test
    fun gameActionReachesTheOthersWithItsSenderAndNotTheSender() {
        val received = mutableListOf<GameAction>()
        manager.onRemoteAction = { received += it }
        hostAnn()
        join("Bo").use { bo ->
            join("Cy").use { cy ->
                bo.send("SEND", """{"type":"action","seatIndex":3,"actionType":"pass"}""")
                // Cy sees Bo's pass with sender 2, Bo's actor number.
                assertEquals("2", cy.nextAction()[0])
                manager.broadcastGameAction(GameAction.Bid(0, BidValue.THREE))
                // Bo's next action is the host's bid: its own pass never came back.
                val (sender, json) = bo.nextAction()
                assertEquals("1" to "bid", sender to JSONObject(json).getString("actionType"))
                cy.send("SEND", """{"type":"action","seatIndex":2,"actionType":"pass"}""")
                awaitMain("Cy's pass") { received.size == 2 }
                // Only the two peer passes reach onRemoteAction, parsed into GameAction and in
                // arrival order; the host's own bid is not among them.
                assertEquals(listOf(GameAction.Pass(3), GameAction.Pass(2)), received)
            }
        }
    }

    @Test
    fun aQuitVoteCompletedHereAndConfirmedByAPeerEndsTheGameOnce() {
        var confirmed = 0
        var passed = false
        manager.onQuitConfirmed = { confirmed++ }
        manager.onRemoteAction = { passed = true }
        hostAnn()
        join("Bo").use { bo ->
            for (voter in 0..3) bo.send("SEND", """{"type":"action","seatIndex":$voter,"actionType":"quitVote","voterIndex":$voter,"initiator":"Bo","initiatorIndex":3}""")
            // Bo's device completed the vote too, and confirms it; its pass after that shows the confirmation has arrived.
            bo.send("SEND", """{"type":"action","seatIndex":-1,"actionType":"quitConfirmed"}""")
            bo.send("SEND", """{"type":"action","seatIndex":3,"actionType":"pass"}""")
            awaitMain("Bo's pass") { passed }
            // Bo's own messages do not come back to him, so this quitConfirmed is the host's.
            assertEquals("quitConfirmed", JSONObject(bo.nextAction()[1]).getString("actionType"))
            // Idling a further second lets any delayed confirmation run, so a count of one shows
            // onQuitConfirmed fired only once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(1, confirmed)
        }
    }

    @Test
    fun leavingFreesTheSeat() {
        hostAnn()
        // Closing the socket right after joining is how the peer leaves.
        join("Bo").close()
        awaitMain("Bo's seat freed") { manager.seatAssignments[1] == -1 }
        assertEquals(listOf(LobbyPlayer(1, "Ann")), manager.players.toList())
    }

    @Test
    fun returningPlayerReclaimsTheSeatFromItsBotAndAsksForAStateSync() {
        var sync: Pair<Int, Int>? = null
        manager.onRejoinNeedsStateSync = { seat, actor -> sync = seat to actor }
        hostAnn()
        join("Bo").use {
            // Bots fill lobby seats 2 and 3 as actors -100 and -101.
            manager.hostAddBotToLobbySeat(2)
            manager.hostAddBotToLobbySeat(3)
            manager.markGameInProgress(true)
            // With a game in progress, the timeout takeover puts a bot into Bo's lobby seat 1.
            manager.requestTimeoutBotTakeover(1)
            assertEquals(true, MultipeerManager.isBotActor(manager.seatAssignments[1]))
        }
        // A name with extra spaces and different case still reclaims Bo's seat.
        join(" bo ").use {
            assertArrayEquals(intArrayOf(1, 3, -100, -101), manager.seatAssignments.let { s -> intArrayOf(s[0], s[1], s[2], s[3]) })
            // The callback receives seat 1 and the returning peer's new actor number 3.
            assertEquals(1 to 3, sync)
        }
    }
}
