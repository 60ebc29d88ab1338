/*
 * Runs MainActivity against a local Relay while RelayClient sockets play the other participants,
 * sending and reading the same JSON messages the app exchanges. Each test hosts or joins a room,
 * drives the app through ComposeDriver and then checks two things: what the screen shows, and
 * which seat maps, setup decks and actions the socket peer receives. Helpers read messages by type
 * and skip the others. They also map the shared deck to the hand that should appear face up. After
 * every test tearDown disconnects PhotonBridge and closes the relay, so no room carries over into
 * the next test.
 */
package com.dralenex.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.dralenex.android.multiplayer.Relay
import com.dralenex.android.multiplayer.RelayClient
import com.dralenex.android.photon.PhotonBridge
import com.dralenex.engine.DralenexCard
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * Online play through MainActivity over the stand-in relay. The app plays one side; the other is a
 * socket peer sending what MultipeerManager sends (one native library per JVM allows one app).
 */
@RunWith(RobolectricTestRunner::class)
class OnlinePlayTest {
    /**
     * A fresh relay for each test instance; every client made from it stands for a remote player.
     */
    private val relay = Relay()

    @After
    fun tearDown() {
        // The app's connection is dropped first, then the relay itself.
        PhotonBridge.disconnect()
        relay.close()
    }

    /**
     * Reads MSG frames, whose second field is the JSON body, and discards every one of another
     * type, so callers can ignore interleaved messages. If the type never arrives, the wait ends
     * only when next gives up.
     */
    private fun RelayClient.nextMsg(type: String): JSONObject =
        generateSequence { JSONObject(next("MSG")[1]) }.first { it.optString("type") == type }

    private fun RelayClient.nextAction(): JSONObject = nextMsg("action")

    private fun RelayClient.sendJson(json: String) = send("SEND", json)

    /** The cards shown face up: a rank text followed by a suit text. */
    private fun ComposeDriver.faceUpCards(): Set<String> {
        // Pairs every text with the one after it, so a card drawn as a rank text then a suit text
        // becomes one pair; a pair of unrelated texts matches no card and is ignored.
        val pairs = texts().zipWithNext().toSet()
        return DralenexCard.fullDeck().filter { (it.rank.display to it.suit.symbol) in pairs }.map { it.id }.toSet()
    }

    /**
     * The deal is round-robin: card i goes to engine seat i % 4, so seat 0 gets indexes 0, 4, 8,
     * 12, 16 and 20 of a 24-card deck.
     */
    private fun handOf(deck: List<String>, engineSeat: Int) = deck.filterIndexed { i, _ -> i % 4 == engineSeat }.toSet()

    @Test
    fun hostedRoomIsSeenJoinedFilledWithBotsAndStartsTheSameDealOnBothSides() {
        val (_, d) = startApp("Ann")
        d.click("Host a Game")
        d.tap("Create")
        d.settleUntil { d.has("Ann (you)") }
        relay.client().use { bo ->
            bo.send("LOBBY", "Bo")
            // Bo's lobby listing shows Ann's room under the id dralenex-Ann, with Ann as host and
            // one player in it.
            assertEquals(listOf("dralenex-Ann", "Ann", "1", "0"), bo.next("ROOMS"))
            bo.send("JOIN", "dralenex-Ann", "Bo")
            d.settleUntil { d.has("Bo") }
            // Bo, actor 2, is placed in lobby seat 1 next to Ann (actor 1) in seat 0; -1 marks the
            // empty seats.
            assertEquals("[1,2,-1,-1]", bo.nextMsg("seat_map").getJSONArray("seats").toString())
            // The lobby sends this device's birthday mode and avatar to the newcomer.
            assertEquals(1, bo.nextMsg("player_birthday_mode").getInt("actorNr"))
            assertEquals(1, bo.nextMsg("player_avatar").getInt("actorNr"))
            // Start stays unavailable while seats are still empty.
            assertTrue(d.clickableWith("Start") == null)
            d.click("Add bot")
            d.click("Add bot")
            // "+" raises the target score to 55, which the setup message then carries.
            d.click("+")
            assertTrue(d.has("Bot 1") && d.has("Bot 2") && d.has("55"))
            d.click("Start")

            val setup = bo.nextMsg("setup")
            assertEquals(55, setup.getInt("winningScore"))
            // seatOrder is by engine seat. Lobby seat 1 maps to engine seat 3 and lobby seat 3 to
            // engine seat 1, so Bo is last and Bot 2, the second bot added, comes second.
            assertEquals("""["Ann","Bot 2","Bot 1","Bo"]""", setup.getJSONArray("seatOrder").toString())
            val deck = setup.getJSONArray("deck").let { a -> List(a.length()) { a.getString(it) } }
            d.settleUntil { d.faceUpCards().isNotEmpty() }
            // Ann is engine seat 0, so she must see exactly deck cards 0, 4, 8 and so on, which
            // shows both sides dealt from the same deck.
            assertEquals(handOf(deck, 0), d.faceUpCards())

            // Bidding goes round from the dealer's left: Ann passes on her turn, Bo (on her left) bids 5.
            repeat(2) {
                // Whichever of Ann and Bo has the turn acts. Two rounds cover either order, and
                // the loop stops as soon as Bo's bid of 5 is on screen.
                if (d.has("5 · Bo")) return@repeat
                d.settleUntil { d.has("Bidding — Your turn") || d.has("Bidding — Left") }
                if (d.has("Bidding — Your turn")) d.click("Pass")
                else bo.sendJson("""{"type":"action","seatIndex":3,"actionType":"bid","bidValue":"5"}""")
                d.settleUntil { d.has("5 · Bo") }
            }
            assertTrue(d.has("5 · Bo"))

            // Bo's device lets the timer run out twice and asks the host to seat a bot for him.
            bo.sendJson("""{"type":"timeout_takeover","seat":1}""")
            // The takeover names lobby seat 1, Bo's seat, and the bid label gains the bot mark.
            d.settleUntil { d.has("5 · Bo (bot)") }
            assertTrue("the bot holds Bo's seat at the same table", d.has("5 · Bo (bot)"))
            // Bot actors are numbered -100 and below, so Bo's lobby seat now holds a bot.
            assertTrue(bo.nextMsg("seat_map").getJSONArray("seats").getInt(1) <= -100)
        }
        // Bo comes back under his name and takes his seat back; the host sends him the table.
        relay.client().use { bo ->
            bo.send("JOIN", "dralenex-Ann", "Bo")
            d.settleUntil { !d.has("Bo (bot)") }
            // Rejoining gives Bo the new actor number 3, which replaces the bot in lobby seat 1.
            assertEquals(3, bo.nextMsg("seat_map").getJSONArray("seats").getInt(1))
            // A second of settling gives the host time to send the returning player the stateSync
            // action.
            d.settle(1_000)
            assertEquals("stateSync", bo.nextAction().getString("actionType"))
            assertTrue("the table went on", d.has("5 · Bo"))
        }
    }

    /** Reads seat maps until one shows [seats] (a read times out if none does). */
    private fun RelayClient.awaitSeats(seats: String) =
        generateSequence { nextMsg("seat_map").getJSONArray("seats").toString() }.first { it == seats }

    /**
     * Takes the last node with the text because several rows can show the same button. It then
     * walks up the parents to the nearest clickable one, since the text node itself may not take
     * clicks.
     */
    private fun ComposeDriver.clickLast(text: String) {
        val node = nodes().last { textOf(it) == text }
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    @Test
    fun lobbySwapsSeatsOnRequestOrWithABotAndTellsOfADecline() {
        val (_, d) = startApp("Ann")
        d.click("Host a Game")
        d.tap("Create")
        d.settleUntil { d.has("Ann (you)") }
        relay.client().use { bo ->
            bo.send("JOIN", "dralenex-Ann", "Bo")
            d.settleUntil { d.has("Bo") }
            // Bo (actor 2) asks to swap with Ann (actor 1). Accepting exchanges their lobby seats,
            // giving [2,1,-1,-1].
            bo.sendJson("""{"type":"seat_swap_request","requestId":"r1","fromActorNr":2,"toActorNr":1,"fromName":"Bo"}""")
            d.settleUntil { d.has("Bo wants to swap seats") }
            d.click("Accept")
            bo.awaitSeats("[2,1,-1,-1]")

            // Now Ann asks. The request names her actor 1 as sender and Bo's 2 as target, and Bo
            // declines by answering with the same requestId and accepted false.
            d.click("Swap")
            val request = bo.nextMsg("seat_swap_request")
            assertEquals(1 to 2, request.getInt("fromActorNr") to request.getInt("toActorNr"))
            bo.sendJson("""{"type":"seat_swap_response","requestId":"${request.getString("requestId")}","fromActorNr":1,"toActorNr":2,"accepted":false}""")
            d.settleUntil { d.has("Bo declined your swap request") }
            assertTrue(d.has("Bo declined your swap request"))

            // Ann takes the bot's seat and the bot takes hers; then she removes it.
            d.click("Add bot")
            // With the bot in lobby seat 2, the last Swap belongs to its row.
            d.clickLast("Swap")
            // No reply is needed here: Ann (1) and the bot (-100) trade seats 1 and 2 at once.
            bo.awaitSeats("[2,-100,1,-1]")
            // Remove empties the bot's seat back to -1.
            d.click("Remove")
            bo.awaitSeats("[2,-1,1,-1]")
        }
    }

    /** Cy hosts from a socket and seats the app, which browses and joins; returns with the lobby showing. */
    private fun joinCysRoom(cy: RelayClient): Pair<ActivityController<MainActivity>, ComposeDriver> {
        // Cy's socket opens the room before the app starts, and the ROSTER reply shows the room
        // exists.
        cy.send("HOST", "dralenex-Cy", "Cy", "1234", "Cy")
        cy.next("ROSTER")
        val (app, d) = startApp("Ann")
        d.click("Join a Game")
        d.settleUntil { d.has("Cy's room") }
        assertTrue(d.has("1/4") && d.has("\uD83D\uDD12"))
        d.click("Cy's room")
        // The roster holds actor number and name pairs: Cy is actor 1 and Ann joins as actor 2.
        assertEquals(listOf("1", "Cy", "2", "Ann"), cy.next("ROSTER"))
        // Cy is the host, so its socket must send the seat map itself; the lobby appears only
        // after it arrives.
        cy.sendJson("""{"type":"seat_map","seats":[1,2,-1,-1],"bots":{}}""")
        d.settleUntil { d.has("Ann (you)") }
        assertTrue(d.has("Ann (you)") && d.has("Cy"))
        return app to d
    }

    /** The app sits in seat 3; Cy fills the rest with bots and starts: dealer 3, so Cy bids first. */
    private fun startAtCysTable(cy: RelayClient, d: ComposeDriver): List<String> {
        d.click("Sit")
        val claim = cy.nextMsg("seat_claim")
        // Sit sends a seat_claim for lobby seat 2 carrying Ann's actor number, also 2.
        assertEquals(2 to 2, claim.getInt("seat") to claim.getInt("actorNr"))
        // Cy's map keeps Ann in lobby seat 2 and puts bots -101 and -100 in seats 1 and 3, with
        // their names under bots.
        cy.sendJson("""{"type":"seat_map","seats":[1,-101,2,-100],"bots":{"-100":"Bot 1","-101":"Bot 2"}}""")
        d.settleUntil { d.has("Bot 2") }
        // A fixed Random(7) gives the same shuffled deck on every run.
        val deck = DralenexCard.fullDeck().shuffled(Random(7)).map { it.id }
        // seatOrder and seatActors are listed by engine seat, so Ann is engine seat 2. With
        // dealerIndex 3, engine seat 0 (Cy) bids first.
        cy.sendJson(
            JSONObject().put("type", "setup").put("deck", JSONArray(deck)).put("dealerIndex", 3)
                .put("seatOrder", JSONArray(listOf("Cy", "Bot 1", "Ann", "Bot 2")))
                .put("seatActors", JSONArray(listOf(1, -100, 2, -101)))
                .put("winningScore", 50).put("dralenexOnly", false).toString(),
        )
        d.settleUntil { d.faceUpCards().isNotEmpty() }
        assertTrue(!d.has("Lobby"))
        return deck
    }

    @Test
    fun clientJoinsSitsAndPlaysTheHostsDealBothWays() {
        relay.client().use { cy ->
            val (_, d) = joinCysRoom(cy)
            val deck = startAtCysTable(cy, d)
            // Engine seat 2 holds deck cards 2, 6, 10 and so on.
            assertEquals(handOf(deck, 2), d.faceUpCards())

            // Cy's socket sends both Cy's bid of 3 and Bot 1's pass from engine seat 1, after
            // which it is Ann's turn.
            cy.sendJson("""{"type":"action","seatIndex":0,"actionType":"bid","bidValue":"3"}""")
            cy.sendJson("""{"type":"action","seatIndex":1,"actionType":"pass"}""")
            d.settleUntil { d.has("3 · Cy") && d.has("Pass") }
            d.click("Pass")
            val pass = cy.nextAction()
            // Ann's pass must reach Cy tagged with her engine seat 2.
            assertEquals("pass" to 2, pass.getString("actionType") to pass.getInt("seatIndex"))

            // Ann sends an emoji to Cy, her partner.
            d.click("Cy")
            // The emoji action names targetSeat 0, Cy's engine seat.
            d.click("\uD83D\uDC4D")
            val emoji = cy.nextAction()
            assertEquals(listOf("emoji", "0", "\uD83D\uDC4D"), listOf("actionType", "targetSeat", "emoji").map(emoji::getString))
        }
    }

    @Test
    fun confirmedQuitVoteReturnsToHome() {
        relay.client().use { cy ->
            val (_, d) = joinCysRoom(cy)
            startAtCysTable(cy, d)
            // Cy, Bot 1 and Bot 2 (engine seats 0, 1 and 3) vote, so only Ann's vote is missing
            // and the count stands at 3 of 4.
            for (voter in listOf(0, 1, 3)) {
                cy.sendJson("""{"type":"action","seatIndex":$voter,"actionType":"quitVote","voterIndex":$voter,"initiator":"Cy","initiatorIndex":0}""")
            }
            d.settleUntil { d.has("Votes 3/4") }
            assertTrue(d.has("Cy wants to quit"))
            d.click("Agree")
            // Ann's Agree goes out as her vote with voterIndex 2. The app then sends
            // quitConfirmed, because it now holds all four votes.
            assertEquals(2, cy.nextAction().getInt("voterIndex"))
            assertEquals("quitConfirmed", cy.nextAction().getString("actionType"))
            d.settleUntil { d.has("Host a Game") }
            // After a confirmed quit, the home screen offers no reconnect.
            assertTrue(d.has("Host a Game") && !d.has("Reconnect to last room"))
        }
    }

    @Test
    fun leavingDuringAQuitVoteReturnsToHome() {
        relay.client().use { cy ->
            val (_, d) = joinCysRoom(cy)
            startAtCysTable(cy, d)
            cy.sendJson("""{"type":"action","seatIndex":0,"actionType":"quitVote","voterIndex":0,"initiator":"Cy","initiatorIndex":0}""")
            d.settleUntil { d.has("Cy wants to quit") }
            d.click("Leave")
            d.settleUntil { d.has("Host a Game") }
            assertTrue(d.has("Host a Game"))
        }
    }

    @Test
    fun hostDismissingTheRoomReturnsToHome() {
        relay.client().use { cy ->
            val (_, d) = joinCysRoom(cy)
            startAtCysTable(cy, d)
            // This one action from Cy's engine seat 0 is enough to send the app home.
            cy.sendJson("""{"type":"action","seatIndex":0,"actionType":"hostDismissRoom"}""")
            d.settleUntil { d.has("Host a Game") }
            assertTrue(d.has("Host a Game"))
        }
    }

    @Test
    fun reconnectRejoinsTheSavedRoom() {
        relay.client().use { cy ->
            // The app is closed while in the room, then opened again.
            joinCysRoom(cy).first.pause().stop().destroy()
            assertEquals(listOf("1", "Cy"), cy.next("ROSTER"))
            // With null, startApp types no name and skips the welcome step.
            val (_, d) = startApp(null)
            d.click("Reconnect to last room")
            d.settleUntil { d.has("In Cy") }
            // Ann comes back as a new actor, number 3.
            assertEquals(listOf("1", "Cy", "3", "Ann"), cy.next("ROSTER"))
            // The map puts actor 3 in lobby seat 1, where Ann sat before.
            cy.sendJson("""{"type":"seat_map","seats":[1,3,-1,-1],"bots":{}}""")
            d.settleUntil { d.has("Ann (you)") }
            assertTrue(d.has("Ann (you)"))
        }
    }
}
