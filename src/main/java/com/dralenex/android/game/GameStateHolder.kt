/*
 * Wraps one game engine so every engine change goes through mutate, which bumps a Compose-observed
 * version counter that the UI reads to recompose. Local user moves, timer-driven auto moves and
 * bot steps each mutate the engine first and then broadcast a matching GameAction when a
 * multiplayer manager is present. Remote actions arrive through onRemoteAction and are applied
 * without being rebroadcast. Rounds advance once four seats have acknowledged: the host shuffles,
 * broadcasts and deals, and every peer applies the same deck ids. JSON state snapshots resync a
 * rejoining peer, and per-seat contract totals accumulate on each transition into round or game
 * over.
 */
package com.dralenex.android.game

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralenex.android.multiplayer.GameAction
import com.dralenex.android.multiplayer.GameActionApplier
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup
import com.dralenex.engine.BidValue
import com.dralenex.engine.BotRiskLevel
import com.dralenex.engine.GameMode
import com.dralenex.engine.GamePhase
import com.dralenex.engine.HandSortMode
import com.dralenex.engine.DralenexCard
import com.dralenex.engine.DralenexEngine
import com.dralenex.engine.PlayedCard
import com.dralenex.engine.Rank
import com.dralenex.engine.Suit
import com.dralenex.engine.TimedCardSwitchOutcome
import com.dralenex.engine.applyTimedAutoCardSwitchIfCurrent
import com.dralenex.engine.applyTimedAutoPlayIfCurrent
import com.dralenex.engine.autoTimedHighLowModeIfCurrent
import com.dralenex.engine.autoTimedPassIfCurrent
import com.dralenex.engine.executeBotBid
import com.dralenex.engine.executeBotCardPlay
import com.dralenex.engine.executeBotCardSwitch
import com.dralenex.engine.executeBotModeSelection
import org.json.JSONArray
import org.json.JSONObject

/** Observable wrapper around DralenexEngine. Drives UI reactivity. */
class GameStateHolder(
    val localSeat: Int = 0,
    initialBotRiskLevel: BotRiskLevel = BotRiskLevel.MEDIUM,
    initialSortMode: HandSortMode = HandSortMode.BY_RANK,
    val multiplayer: MultipeerManager? = null,
    private val botEngineSeats: Set<Int> = emptySet(),
    initialSetup: Setup? = null
) {
    /**
     * With no setup the engine gets a winning score of 50 and false for the dralenexOnly flag.
     */
    val engine: DralenexEngine = DralenexEngine(
        initialSetup?.winningScore ?: 50,
        initialSetup?.dralenexOnly ?: false
    )

    // Backing version counter — bumped on every engine mutation so Compose recomposes.
    private var versionState by mutableIntStateOf(0)
    /**
     * Read-only view of the counter; it changes only inside mutate, so reading it is how a
     * composable subscribes to engine changes.
     */
    val version: Int get() = versionState

    var botRiskLevel by mutableStateOf(initialBotRiskLevel)
    var sortMode by mutableStateOf(initialSortMode)

    // AI Assist: bot play for the local seat.
    var aiAssistEnabled by mutableStateOf(false)

    var aiAssistThisRoundOnly by mutableStateOf(true)

    /** Risk level for AI Assist bot decisions. */
    var aiAssistRiskLevel by mutableStateOf(initialBotRiskLevel)

    /**
     * Two consecutive local turn timeouts, with no user move between them, trigger one bot
     * takeover request in noteLocalTurnTimeout.
     */
    private val maxConsecutiveTimeouts = 2
    /**
     * Reset to 0 by any user-type action broadcast outside a timed action, and by
     * resetTimeoutStreakForRoundBoundary.
     */
    private var consecutiveLocalTimeouts: Int = 0
    /**
     * Latches after the first takeover request so that later timeouts in the same streak do not
     * request again.
     */
    private var hasRequestedLocalBotTakeover: Boolean = false
    /**
     * True only while performLocalTimedAutoAction runs, so broadcastIfOnline does not count the
     * auto move as user activity and reset the streak.
     */
    private var isPerformingTimedAction: Boolean = false

    /** Number of rounds started. */
    var roundsPlayed by mutableStateOf(0)
        /**
         * Incremented by startNewRound, newGame and applyNextRound, never by the constructor's
         * first deal.
         */
        private set

    /** Seats that have acknowledged the next round. */
    val nextRoundAcknowledged = mutableStateListOf<Int>()

    /**
     * Per-player accumulated contract totals across all rounds:
     *   success → the maker's points on a made contract, plus defenders' tricks when defenders score
     *   failure → the maker's lost points on a set contract
     */
    private val makerDeclarerSuccessBySeat = mutableStateListOf(0, 0, 0, 0)
    /**
     * Both lists are indexed by seat 0..3 and are zeroed only by resetMakerContractTotals.
     */
    private val makerDeclarerFailureBySeat = mutableStateListOf(0, 0, 0, 0)

    /**
     * The seat after the dealer wraps around the table: dealer 3 passes (3 + 1) % 4 = 0 to
     * shuffleAndDeal.
     */
    init {
        if (initialSetup != null) {
            // mapNotNull drops any id that cardFromId cannot parse, so a malformed id shortens the
            // deck instead of throwing.
            engine.predeterminedDeck = initialSetup.deckIds.mapNotNull { cardFromId(it) }
            engine.dealerIndex = initialSetup.dealerIndex
            engine.shuffleAndDeal((initialSetup.dealerIndex + 1) % 4)
        } else {
            engine.shuffleAndDeal(0)
        }
        // Any peer that gets this callback waits 600 ms on the main thread and then broadcasts its
        // full snapshot; both callback arguments are ignored.
        multiplayer?.onRejoinNeedsStateSync = { _, _ ->
            Handler(Looper.getMainLooper()).postDelayed({
                broadcastIfOnline(GameAction.StateSync(seat = localSeat, snapshot = buildStateSnapshot()))
            }, 600L)
        }

        // Emoji, next-round and sync actions go to callbacks or handlers; every other action is
        // applied inside mutate so the version bumps, and nothing here is rebroadcast.
        multiplayer?.onRemoteAction = { action ->
            when (action) {
                is GameAction.AckNextRound -> handleRemoteAck(action.seat)
                is GameAction.NextRound -> applyNextRound(action.deckIds, action.dealerIndex, action.resetScores)
                is GameAction.Emoji -> onEmojiReceived?.invoke(
                    action.seat,
                    action.target,
                    action.glyph,
                    action.linger
                )
                is GameAction.EmojiFlood -> {
                    // A flood is shown only on the device whose seat is its target.
                    if (action.target == localSeat) {
                        onEmojiFloodReceived?.invoke(action.target, action.glyph)
                    }
                }
                is GameAction.LetItFlame -> onLetItFlameReceived?.invoke(action.seat, false)
                is GameAction.HostDismissRoom -> {
                    // The holder's listener and the manager's own dismissal hook both fire, in
                    // that order.
                    onHostDismissReceived?.invoke()
                    multiplayer?.onHostDismissed?.invoke()
                }
                is GameAction.StateSync -> applyStateSnapshot(action.snapshot)
                else -> mutate { GameActionApplier.apply(it, action) }
            }
        }
    }

    // ── Internal state ────────────────────────────────────────────────────────

    fun makerContractTotals(seat: Int): Pair<Int, Int> {
        // A seat outside 0..3 yields (0, 0) instead of an index error.
        if (seat !in 0..3) return 0 to 0
        return makerDeclarerSuccessBySeat[seat] to makerDeclarerFailureBySeat[seat]
    }

    /**
     * Seats 0 and 2 form team 0; seats 1 and 3 form team 1.
     */
    private fun teamFor(seat: Int): Int = seat % 2

    private fun resetMakerContractTotals() {
        for (i in 0 until 4) {
            makerDeclarerSuccessBySeat[i] = 0
            makerDeclarerFailureBySeat[i] = 0
        }
    }

    /**
     * Detects transitions into round-over or game-over and accumulates
     * the maker's contract totals for that round.
     */
    fun maybeAccumulateMakerDeclarerTotals(oldPhase: GamePhase, newPhase: GamePhase) {
        // Callers must pass the phases from before and after a move; with oldPhase already
        // ROUND_OVER the second check rejects the call, so one round is never counted twice.
        if (newPhase != GamePhase.ROUND_OVER && newPhase != GamePhase.GAME_OVER) return
        // Let It Flame can end the round straight from the card switch.
        if (oldPhase != GamePhase.SCORING && oldPhase != GamePhase.CARD_PLAY && oldPhase != GamePhase.CARD_SWITCH) return
        // Nothing is recorded when no bid won.
        val wb = engine.winningBid ?: return
        val makerIndex = wb.playerIndex
        if (makerIndex !in 0..3) return

        val makerTeam = teamFor(makerIndex)
        // lastRoundScores is indexed by team, and a missing entry reads as 0.
        val makerDelta = engine.lastRoundScores.getOrElse(makerTeam) { 0 }
        val defenderTeam = 1 - makerTeam
        val defenderDelta = engine.lastRoundScores.getOrElse(defenderTeam) { 0 }

        // Maker seat 2 (team 0) with lastRoundScores [5, 0] adds 5 to success[2]; with [-4, 3] it
        // adds 4 to failure[2] and then credits the defenders' tricks.
        if (makerDelta > 0) {
            // Maker made the contract: credit the maker with the team's points.
            makerDeclarerSuccessBySeat[makerIndex] =
                makerDeclarerSuccessBySeat[makerIndex] + makerDelta
        } else if (makerDelta < 0) {
            // Maker set: record the lost points as failure.
            makerDeclarerFailureBySeat[makerIndex] =
                makerDeclarerFailureBySeat[makerIndex] + (-makerDelta)
        }

        // Defenders scored: credit each defender with the tricks they won.
        if (defenderDelta > 0) {
            // Counts tricks per seat, skipping entries outside 0..3; with history [1, 1, 3, 0] and
            // defender team 1, seat 1 gains 2 and seat 3 gains 1, so defenders are credited with
            // trick counts rather than points.
            val trickWinsBySeat = IntArray(4)
            for (w in engine.trickWinnerHistory) {
                if (w in 0..3) trickWinsBySeat[w]++
            }
            for (p in 0..3) {
                if (teamFor(p) == defenderTeam) {
                    makerDeclarerSuccessBySeat[p] =
                        makerDeclarerSuccessBySeat[p] + trickWinsBySeat[p]
                }
            }
        }
    }

    // ── Mutate ────────────────────────────────────────────────────────────────

    fun mutate(block: (DralenexEngine) -> Unit) {
        // The block runs before the bump, so observers see the finished change; if the block
        // throws, the version is not bumped.
        block(engine)
        versionState++
    }

    // ── Dralenex emoji callbacks ────────────────────────────────────────────────
    // Fired for Emoji, EmojiFlood targeting the local seat, LetItFlame and
    // host-dismiss actions.
    var onEmojiReceived: ((from: Int, target: Int, glyph: String, linger: Boolean) -> Unit)? = null
    var onEmojiFloodReceived: ((target: Int, glyph: String) -> Unit)? = null
    var onLetItFlameReceived: ((seat: Int, local: Boolean) -> Unit)? = null
    var onHostDismissReceived: (() -> Unit)? = null

    /**
     * Cards are written by id, and nullable fields are omitted when null; applyStateSnapshot reads
     * those missing keys as a reset to null.
     */
    fun buildStateSnapshot(): JSONObject =
        JSONObject().apply {
            put("phase", engine.phase.name)
            put("dealerIndex", engine.dealerIndex)
            put("currentPlayerToAct", engine.currentPlayerToAct)
            put("passedPlayers", JSONArray(engine.passedPlayers.toList()))
            put("actedPlayers", JSONArray(engine.actedPlayers.toList()))
            put("hasBid", engine.hasBid)
            engine.dralenexPartnerIndex?.let { put("dralenexPartnerIndex", it) }
            engine.switchOfferedCard?.let { put("switchOfferedCardId", it.id) }
            put("trickNumber", engine.trickNumber)
            put("currentTrick", JSONArray().apply {
                engine.currentTrick.forEach {
                    put(JSONObject().apply {
                        put("player", it.playerIndex)
                        put("cardId", it.card.id)
                    })
                }
            })
            put("trickWinnerHistory", JSONArray(engine.trickWinnerHistory))
            put("leadPlayerThisTrick", engine.leadPlayerThisTrick)
            put("teamScores", JSONArray(engine.teamScores))
            put("hands", JSONArray().apply {
                engine.hands.forEach { hand ->
                    put(JSONArray(hand.map { it.id }))
                }
            })
            engine.lastBidder?.let { put("lastBidder", it) }
            engine.lastBidValue?.let { put("lastBidValue", it.wireName) }
            engine.winningBid?.let {
                put("winningBidPlayer", it.playerIndex)
                put("winningBidValue", it.bid.wireName)
            }
            // Any mode other than High, Low or JackOf writes no key, so the receiver ends up with
            // a null selectedMode.
            when (val mode = engine.selectedMode) {
                GameMode.High -> put("selectedMode", "high")
                GameMode.Low -> put("selectedMode", "low")
                is GameMode.JackOf -> {
                    put("selectedMode", "jackOf")
                    put("selectedModeSuit", mode.trump.wireName)
                }
                else -> Unit
            }
        }

    /**
     * The whole snapshot lands in one mutate, giving one version bump. Missing numeric keys leave
     * the current value in place, while the partner, offered card, last bid, winning bid and mode
     * are cleared when absent.
     */
    fun applyStateSnapshot(snapshot: JSONObject) {
        val allCards = DralenexCard.fullDeck()
        mutate { target ->
            snapshot.optString("phase").takeIf { it.isNotEmpty() }?.let {
                // An unknown phase name is swallowed by runCatching, leaving the phase unchanged.
                runCatching { target.phase = GamePhase.valueOf(it) }
            }
            if (snapshot.has("dealerIndex")) {
                // Seat values outside 0..3 are ignored rather than applied.
                seatOrNull(snapshot.getInt("dealerIndex"))?.let { target.dealerIndex = it }
            }
            if (snapshot.has("currentPlayerToAct")) {
                seatOrNull(snapshot.getInt("currentPlayerToAct"))?.let { target.currentPlayerToAct = it }
            }
            snapshot.optJSONArray("passedPlayers")?.let { arr ->
                target.passedPlayers = (0 until arr.length()).map { arr.optInt(it) }.filter { it in 0..3 }.toMutableSet()
            }
            snapshot.optJSONArray("actedPlayers")?.let { arr ->
                target.actedPlayers = (0 until arr.length()).map { arr.optInt(it) }.filter { it in 0..3 }.toMutableSet()
            }
            if (snapshot.has("hasBid")) target.hasBid = snapshot.getBoolean("hasBid")
            target.dralenexPartnerIndex =
                if (snapshot.has("dralenexPartnerIndex")) seatOrNull(snapshot.getInt("dralenexPartnerIndex")) else null
            // A missing key gives null, which cardFor turns into no offered card.
            target.switchOfferedCard = cardFor(allCards, snapshot.optString("switchOfferedCardId", null))
            if (snapshot.has("trickNumber")) target.trickNumber = snapshot.getInt("trickNumber")
            snapshot.optJSONArray("currentTrick")?.let { arr ->
                target.currentTrick = (0 until arr.length()).mapNotNull {
                    val row = arr.optJSONObject(it) ?: return@mapNotNull null
                    val player = row.optInt("player", -1)
                    val card = cardFor(allCards, row.optString("cardId")) ?: return@mapNotNull null
                    if (player !in 0..3) return@mapNotNull null
                    PlayedCard(playerIndex = player, card = card)
                }.toMutableList()
            }
            snapshot.optJSONArray("trickWinnerHistory")?.let { arr ->
                target.trickWinnerHistory = (0 until arr.length()).map { arr.optInt(it) }.filter { it in 0..3 }.toMutableList()
            }
            if (snapshot.has("leadPlayerThisTrick")) {
                seatOrNull(snapshot.getInt("leadPlayerThisTrick"))?.let { target.leadPlayerThisTrick = it }
            }
            snapshot.optJSONArray("teamScores")?.let { arr ->
                if (arr.length() >= 2) target.teamScores = mutableListOf(arr.optInt(0), arr.optInt(1))
            }
            snapshot.optJSONArray("hands")?.let { handsArr ->
                val newHands = MutableList(4) { mutableListOf<DralenexCard>() }
                for (seat in 0 until minOf(4, handsArr.length())) {
                    handsArr.optJSONArray(seat)?.let { ids ->
                        for (i in 0 until ids.length()) {
                            cardFor(allCards, ids.optString(i))?.let { newHands[seat].add(it) }
                        }
                    }
                }
                target.hands = newHands
            }
            target.lastBidder = if (snapshot.has("lastBidder")) seatOrNull(snapshot.getInt("lastBidder")) else null
            target.lastBidValue = BidValue.fromWireName(snapshot.optString("lastBidValue"))
            // Both keys must be present, or the winning bid is cleared.
            if (snapshot.has("winningBidPlayer") && snapshot.has("winningBidValue")) {
                val bidPlayer = seatOrNull(snapshot.getInt("winningBidPlayer"))
                BidValue.fromWireName(snapshot.getString("winningBidValue"))?.let { bid ->
                    if (bidPlayer != null) target.winningBid = DralenexEngine.WinningBid(bidPlayer, bid)
                }
            } else {
                target.winningBid = null
            }
            // An unknown mode string, or a jackOf whose suit does not parse, gives null.
            target.selectedMode = when (snapshot.optString("selectedMode")) {
                "high" -> GameMode.High
                "low" -> GameMode.Low
                "jackOf" -> Suit.fromWireName(snapshot.optString("selectedModeSuit"))
                    ?.let { GameMode.JackOf(it) }
                else -> null
            }
        }
    }

    /**
     * A null or blank id gives null; otherwise it is a linear search of the full deck by id.
     */
    private fun cardFor(allCards: List<DralenexCard>, id: String?): DralenexCard? =
        if (id.isNullOrBlank()) null else allCards.firstOrNull { it.id == id }

    private fun seatOrNull(value: Int): Int? = value.takeIf { it in 0..3 }

    // ── Next-round sync ───────────────────────────────────────────────────────

    private fun handleRemoteAck(seat: Int) {
        // Duplicate acknowledgements are ignored. Once four distinct seats have acknowledged, the
        // host deals, resetting scores if the game had ended.
        if (seat !in nextRoundAcknowledged) nextRoundAcknowledged.add(seat)
        if (isHost() && nextRoundAcknowledged.size >= 4) {
            hostAdvanceToNextRound(resetScores = engine.phase == GamePhase.GAME_OVER)
        }
    }

    /**
     * At game over the host acknowledges for each bot seat it runs and broadcasts each
     * acknowledgement. It advances only if this call added one, so a repeat call cannot deal
     * twice.
     */
    fun hostAutoAckBotsForGameOver() {
        if (!isOnline() || !isHost()) return
        if (engine.phase != GamePhase.GAME_OVER) return
        var changed = false
        for (seat in 0 until 4) {
            if (!shouldRunBotsFor(seat)) continue
            if (!nextRoundAcknowledged.contains(seat)) {
                nextRoundAcknowledged.add(seat)
                broadcastIfOnline(GameAction.AckNextRound(seat))
                changed = true
            }
        }
        if (changed && nextRoundAcknowledged.size >= 4) {
            hostAdvanceToNextRound(resetScores = true)
        }
    }

    /**
     * The deck is broadcast before the host applies it, so every peer deals the same card order;
     * the dealer rotates, with 3 becoming 0.
     */
    private fun hostAdvanceToNextRound(resetScores: Boolean) {
        if (!isHost()) return
        val newDeck = DralenexCard.fullDeck().shuffled()
        val newDealer = (engine.dealerIndex + 1) % 4
        val deckIds = newDeck.map { it.id }
        multiplayer?.broadcastGameAction(
            GameAction.NextRound(deckIds = deckIds, dealerIndex = newDealer, resetScores = resetScores)
        )
        applyNextRound(deckIds, newDealer, resetScores)
    }

    /**
     * Acknowledgements are cleared before dealing so the next round starts a fresh count; a score
     * reset also zeroes the maker totals.
     */
    private fun applyNextRound(deckIds: List<String>, dealer: Int, resetScores: Boolean) {
        nextRoundAcknowledged.clear()
        mutate { target ->
            if (resetScores) target.resetScores()
            target.predeterminedDeck = deckIds.mapNotNull { cardFromId(it) }
            target.dealerIndex = dealer
            target.shuffleAndDeal((dealer + 1) % 4)
        }
        roundsPlayed++
        if (resetScores) resetMakerContractTotals()
    }

    /**
     * The id must split on underscores into exactly two parts, a suit wire name and a rank number;
     * an id with two underscores gives three parts and returns null.
     */
    internal fun cardFromId(id: String): DralenexCard? {
        val parts = id.split("_")
        if (parts.size != 2) return null
        val suit = Suit.fromWireName(parts[0]) ?: return null
        val rank = parts[1].toIntOrNull()?.let { Rank.fromValue(it) } ?: return null
        return DralenexCard(suit, rank)
    }

    // ── Game control ──────────────────────────────────────────────────────────

    fun startNewRound() {
        // Offline path only: it deals locally and broadcasts nothing.
        mutate { it.startNewRound() }
        roundsPlayed++
    }

    /**
     * Scores and maker totals are both reset, so the new game starts from zero.
     */
    fun newGame() {
        mutate {
            it.resetScores()
            it.startNewRound()
        }
        roundsPlayed++
        resetMakerContractTotals()
    }

    /**
     * Offline, the next round starts at once. Online, the local seat acknowledges and only the
     * host can advance, so non-hosts wait for the host's NextRound.
     */
    fun localReadyForNextRound(resetScores: Boolean = false) {
        if (!isOnline()) {
            if (resetScores) newGame() else startNewRound()
            return
        }
        // A repeated call, such as a double tap, sends no second acknowledgement.
        if (localSeat in nextRoundAcknowledged) return
        nextRoundAcknowledged.add(localSeat)
        broadcastIfOnline(GameAction.AckNextRound(localSeat))
        if (isHost() && nextRoundAcknowledged.size >= 4) hostAdvanceToNextRound(resetScores)
    }

    // ── User actions (local seat) ─────────────────────────────────────────────

    fun placeBid(bid: BidValue) {
        // Each local move mutates first and then broadcasts; the broadcast is not timed, so it
        // also resets the timeout streak.
        mutate { it.placeBid(bid, localSeat) }
        broadcastIfOnline(GameAction.Bid(localSeat, bid))
    }

    fun pass() {
        mutate { it.pass(localSeat) }
        broadcastIfOnline(GameAction.Pass(localSeat))
    }

    fun selectMode(mode: GameMode) {
        mutate { it.selectMode(mode) }
        broadcastIfOnline(GameAction.SelectMode(localSeat, mode))
    }

    fun noSwitch() {
        mutate { it.noSwitch() }
        broadcastIfOnline(GameAction.NoSwitch(localSeat))
    }

    fun offerSwitch(card: DralenexCard) {
        mutate { it.offerSwitch(card, localSeat) }
        broadcastIfOnline(GameAction.OfferSwitch(localSeat, card.id))
    }

    fun completeSwitch(card: DralenexCard) {
        mutate { it.completeSwitch(card, localSeat) }
        broadcastIfOnline(GameAction.AcceptSwitch(localSeat, card.id))
    }

    fun playCard(card: DralenexCard) {
        mutate { it.playCard(card, localSeat) }
        broadcastIfOnline(GameAction.PlayCard(localSeat, card.id))
    }

    // ── Dralenex emoji ──────────────────────────────────────────────────────────

    /**
     * Send an emoji to a specific seat. The local emoji callback fires too
     * before the action is broadcast.
     */
    fun sendEmoji(targetSeat: Int, glyph: String, linger: Boolean = false) {
        // The local callback fires directly, so the sender sees its own emoji without a network
        // round trip.
        onEmojiReceived?.invoke(localSeat, targetSeat, glyph, linger)
        broadcastIfOnline(
            GameAction.Emoji(seat = localSeat, target = targetSeat, glyph = glyph, linger = linger)
        )
    }

    fun broadcastEmojiFlood(targetSeat: Int, glyph: String) {
        // The flood is shown locally only when the local seat is the target, matching the check on
        // receipt.
        if (targetSeat == localSeat) {
            onEmojiFloodReceived?.invoke(targetSeat, glyph)
        }
        broadcastIfOnline(GameAction.EmojiFlood(seat = localSeat, target = targetSeat, glyph = glyph))
    }

    fun triggerLocalLetItFlame() {
        // The local flag is true here, while remote receivers invoke the callback with false.
        onLetItFlameReceived?.invoke(localSeat, true)
        broadcastIfOnline(GameAction.LetItFlame(seat = localSeat))
    }

    fun hostDismissRoom() {
        // A non-host call does nothing; the host broadcasts first and then runs its own dismissal
        // hook.
        if (!isHost()) return
        broadcastIfOnline(GameAction.HostDismissRoom(seat = localSeat))
        multiplayer?.onHostDismissed?.invoke()
    }

    /**
     * The turn check runs before the action because the turn moves on afterwards. A timeout counts
     * only if it was the local turn and AI Assist is off.
     */
    fun performLocalTimedAutoAction(phase: GamePhase) {
        val wasLocalTurn = (phase == GamePhase.CARD_PLAY && engine.canPlayerPlayInCurrentTrick(localSeat)) ||
            ((phase == GamePhase.BIDDING || phase == GamePhase.MODE_SELECTION || phase == GamePhase.CARD_SWITCH) &&
                engine.currentPlayerToAct == localSeat)
        // try/finally clears the flag even if the engine throws, so later user moves still reset
        // the streak.
        isPerformingTimedAction = true
        try {
            performLocalTimedAutoActionInner(phase)
        } finally {
            isPerformingTimedAction = false
        }
        if (wasLocalTurn && !aiAssistEnabled) noteLocalTurnTimeout()
    }

    private fun performLocalTimedAutoActionInner(phase: GamePhase) {
        // Each branch rechecks the live phase and the acting seat, because the phase passed in can
        // be stale by the time the timer fires.
        when (phase) {
            GamePhase.BIDDING -> {
                if (engine.phase != GamePhase.BIDDING) return
                if (engine.currentPlayerToAct != localSeat) return
                // Whatever the engine does here, the wire action sent is a Pass.
                mutate { it.autoTimedPassIfCurrent(localSeat) }
                broadcastIfOnline(GameAction.Pass(localSeat))
            }
            GamePhase.MODE_SELECTION -> {
                if (engine.phase != GamePhase.MODE_SELECTION) return
                if (engine.currentPlayerToAct != localSeat) return
                mutate { it.autoTimedHighLowModeIfCurrent(localSeat) }
                // A mode is broadcast only if one is now set.
                engine.selectedMode?.let { broadcastIfOnline(GameAction.SelectMode(localSeat, it)) }
            }
            GamePhase.CARD_SWITCH -> {
                if (engine.phase != GamePhase.CARD_SWITCH) return
                if (engine.currentPlayerToAct != localSeat) return
                // The outcome is captured from inside the mutate lambda; only NoSwitch and Swapped
                // produce a broadcast.
                var outcome: TimedCardSwitchOutcome? = null
                mutate { outcome = it.applyTimedAutoCardSwitchIfCurrent(localSeat) }
                when (val result = outcome) {
                    is TimedCardSwitchOutcome.NoSwitch -> broadcastIfOnline(GameAction.NoSwitch(localSeat))
                    is TimedCardSwitchOutcome.Swapped ->
                        broadcastIfOnline(GameAction.AcceptSwitch(localSeat, result.returned.id))
                    else -> Unit
                }
            }
            GamePhase.CARD_PLAY -> {
                if (engine.phase != GamePhase.CARD_PLAY) return
                if (!engine.canPlayerPlayInCurrentTrick(localSeat)) return
                var played: DralenexCard? = null
                // If no card was played, nothing is sent.
                mutate { played = it.applyTimedAutoPlayIfCurrent(localSeat) }
                played?.let { broadcastIfOnline(GameAction.PlayCard(localSeat, it.id)) }
            }
            else -> Unit
        }
    }

    /**
     * Offline play, an unmapped seat, or a lobby seat already held by a bot stops the count.
     * Otherwise the second consecutive timeout sends a single takeover request.
     */
    fun noteLocalTurnTimeout() {
        val mp = multiplayer ?: return
        val lobbySeat = mp.lobbySeatForEngineSeat(localSeat) ?: return
        if (mp.seatAssignments.getOrNull(lobbySeat)?.let { MultipeerManager.isBotActor(it) } == true) return
        consecutiveLocalTimeouts++
        if (consecutiveLocalTimeouts >= maxConsecutiveTimeouts && !hasRequestedLocalBotTakeover) {
            hasRequestedLocalBotTakeover = true
            mp.requestTimeoutBotTakeover(lobbySeat)
        }
    }

    /**
     * Clears both the count and the latch so a later streak can request a takeover again.
     */
    fun resetTimeoutStreakForRoundBoundary() {
        consecutiveLocalTimeouts = 0
        hasRequestedLocalBotTakeover = false
    }

    // ── Bot AI ────────────────────────────────────────────────────────────────

    private fun shouldRunBotsFor(seat: Int): Boolean {
        // The checks run in order: AI Assist always drives the local seat; offline every other
        // seat is a bot; an online guest runs no bots; the host runs listed seats, preferring the
        // manager's set over the constructor's.
        if (seat == localSeat && aiAssistEnabled) return true
        if (!isOnline()) return seat != localSeat
        if (!isHost()) return false
        if (seat == localSeat) return false
        return seat in (multiplayer?.botEngineSeats ?: botEngineSeats)
    }

    private fun isHost(): Boolean = multiplayer?.role == MultipeerManager.Role.HOST
    private fun isOnline(): Boolean = multiplayer != null

    /**
     * Returns the bot risk level for a given seat.
     * AI Assist uses its own setting; all other seats use MEDIUM.
     */
    internal fun riskLevelFor(seat: Int): BotRiskLevel =
        if (seat == localSeat && aiAssistEnabled) aiAssistRiskLevel else BotRiskLevel.MEDIUM

    private fun broadcastIfOnline(action: GameAction) {
        // The reset happens even offline and for bot moves sent by stepBotsOnce; only moves made
        // during a timed action are excluded.
        if (!isPerformingTimedAction && isUserResetableAction(action)) consecutiveLocalTimeouts = 0
        if (isOnline()) multiplayer?.broadcastGameAction(action)
    }

    private fun isUserResetableAction(action: GameAction): Boolean = when (action) {
        is GameAction.Bid,
        is GameAction.Pass,
        is GameAction.SelectMode,
        is GameAction.NoSwitch,
        is GameAction.OfferSwitch,
        is GameAction.AcceptSwitch,
        is GameAction.PlayCard -> true
        else -> false
    }

    /**
     * Execute exactly one step of bot action if it's a bot's turn.
     * Returns true if an action was taken.
     */
    fun stepBotsOnce(): Boolean {
        // Takes at most one bot action and returns true, so a caller can repeat until it returns
        // false.
        when (engine.phase) {
            GamePhase.BIDDING -> {
                val seat = engine.currentPlayerToAct
                if (shouldRunBotsFor(seat)) {
                    val bidBefore = engine.lastBidValue
                    val bidderBefore = engine.lastBidder
                    mutate { it.executeBotBid(seat, riskLevelFor(seat)) }
                    // A bid is inferred when the seat is now last bidder with a changed value; an
                    // unchanged last bidder means a pass. Any other change broadcasts nothing, but
                    // true is still returned.
                    val bidPlaced = engine.lastBidder == seat && engine.lastBidValue != bidBefore
                    if (bidPlaced) {
                        broadcastIfOnline(GameAction.Bid(seat, engine.lastBidValue!!))
                    } else if (bidderBefore == engine.lastBidder) {
                        broadcastIfOnline(GameAction.Pass(seat))
                    }
                    return true
                }
            }
            GamePhase.MODE_SELECTION -> {
                val seat = engine.currentPlayerToAct
                if (shouldRunBotsFor(seat)) {
                    mutate { it.executeBotModeSelection(seat) }
                    engine.selectedMode?.let { broadcastIfOnline(GameAction.SelectMode(seat, it)) }
                    return true
                }
            }
            GamePhase.CARD_SWITCH -> {
                val seat = engine.currentPlayerToAct
                if (shouldRunBotsFor(seat)) {
                    // The action is inferred from the offered card and phase: none to some is an
                    // offer, some followed by card play is an accept, and none followed by card
                    // play is no switch. Any other combination sends nothing.
                    val offeredBefore = engine.switchOfferedCard
                    mutate { it.executeBotCardSwitch(seat) }
                    val offeredAfter = engine.switchOfferedCard
                    val switchCompleted = engine.phase == GamePhase.CARD_PLAY
                    when {
                        offeredBefore == null && offeredAfter != null ->
                            broadcastIfOnline(GameAction.OfferSwitch(seat, offeredAfter.id))
                        offeredBefore != null && switchCompleted -> {
                            val bidWinner = engine.winningBid?.playerIndex ?: -1
                            // The last card in the bid winner's hand is the id sent with
                            // AcceptSwitch.
                            engine.hands.getOrNull(bidWinner)?.lastOrNull()?.let {
                                broadcastIfOnline(GameAction.AcceptSwitch(seat, it.id))
                            }
                        }
                        offeredBefore == null && switchCompleted ->
                            broadcastIfOnline(GameAction.NoSwitch(seat))
                    }
                    return true
                }
            }
            GamePhase.CARD_PLAY -> {
                // Scans seats 0..3 and lets the first eligible bot play. The played card is the
                // first card of the earlier hand whose id is gone afterwards.
                for (seat in 0 until 4) {
                    if (shouldRunBotsFor(seat) && engine.canPlayerPlayInCurrentTrick(seat)) {
                        val handBefore = engine.hands[seat].toList()
                        mutate { it.executeBotCardPlay(seat) }
                        val played = handBefore.firstOrNull { c ->
                            engine.hands[seat].none { it.id == c.id }
                        }
                        played?.let { broadcastIfOnline(GameAction.PlayCard(seat, it.id)) }
                        return true
                    }
                }
            }
            GamePhase.ROUND_OVER -> {
                // The host acknowledges for one bot seat per call and advances as soon as four
                // acknowledgements exist.
                if (isOnline() && isHost()) {
                    for (seat in 0 until 4) {
                        if (!shouldRunBotsFor(seat)) continue
                        if (!nextRoundAcknowledged.contains(seat)) {
                            nextRoundAcknowledged.add(seat)
                            broadcastIfOnline(GameAction.AckNextRound(seat))
                            if (nextRoundAcknowledged.size >= 4) hostAdvanceToNextRound(resetScores = false)
                            return true
                        }
                    }
                }
            }
            else -> Unit
        }
        // No bot was due to act in the current phase.
        return false
    }
}
