package com.dralenex.android.game

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.AppLanguage
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.LocalLocalization
import com.dralenex.android.audio.GameAudio
import com.dralenex.android.audio.GameSound
import com.dralenex.android.features.RedeemFeatureStore
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.profile.MatchHistoryStore
import com.dralenex.android.profile.MatchRecord
import com.dralenex.android.profile.ProfileAvatarStore
import com.dralenex.engine.CardSorting
import com.dralenex.engine.GamePhase
import com.dralenex.engine.HandSortMode
import com.dralenex.engine.DralenexCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GameScreen(
    modifier: Modifier = Modifier,
    holder: GameStateHolder = remember { GameStateHolder(0) },
) {
    val version = holder.version
    val engine = holder.engine
    val haptics = LocalHapticFeedback.current
    val ctx = LocalContext.current
    val audio = remember { GameAudio.shared(ctx) }
    var showHistory by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    val emojiReactions = remember { EmojiReactions() }
    var emojiPickerTarget by remember { mutableStateOf<Int?>(null) }
    var lastSentEmoji by remember { mutableStateOf<String?>(null) }
    val pickerScope = rememberCoroutineScope()
    val tripletEnabled = RedeemFeatureStore.emojiTripleSendUnlocked(ctx)
    val floodEnabled = RedeemFeatureStore.emojiFloodOnTripletUnlocked(ctx)
    val tripletBuckets = remember { mutableMapOf<String, MutableList<Long>>() }
    var activeFloodGlyph by remember { mutableStateOf<String?>(null) }
    var lastEmojiSentAt by remember { mutableStateOf(0L) }
    var emojiCooldownNotice by remember { mutableStateOf<String?>(null) }
    val emojiCdLanguage = LocalLocalization.current.language
    // Keyed on the language, so the notice text follows a language switch. The non-Chinese branch
    // reads, for example, "Wait 3s ...".
    val emojiCdNotice: (Long) -> String = remember(emojiCdLanguage) {
        { remaining: Long ->
            if (emojiCdLanguage == AppLanguage.CHINESE) {
                "\u8bf7\u518d\u7b49\u5f85 $remaining \u79d2\u540e\u518d\u53d1\u9001\u8868\u60c5\u3002"
            } else {
                "Wait ${remaining}s before sending another reaction."
            }
        }
    }

    // The callbacks are removed on dispose so the holder never writes into state from a
    // composition that has left.
    DisposableEffect(holder) {
        holder.onEmojiReceived = { fromSeat, toSeat, glyph, linger ->
            emojiReactions.addFlight(fromSeat, toSeat, glyph, linger)
        }
        holder.onEmojiFloodReceived = { glyph, _ -> activeFloodGlyph = glyph }
        onDispose {
            holder.onEmojiReceived = null
            holder.onEmojiFloodReceived = null
        }
    }

    // Keyed on roundsPlayed, so any selection is dropped when a new round starts.
    var selectedCardId by remember(holder.roundsPlayed) { mutableStateOf<String?>(null) }
    var showStartBanner by remember { mutableStateOf(true) }
    var showFlameOverlay by remember { mutableStateOf(false) }
    var flameBidderLabel by remember { mutableStateOf("") }
    val flameLocalization = LocalLocalization.current

    DisposableEffect(holder) {
        holder.onLetItFlameReceived = { seat, name ->
            audio.play(GameSound.LET_IT_FLAME)
            flameBidderLabel = if (seat == holder.localSeat) {
                if (flameLocalization.language == AppLanguage.CHINESE) "\u4f60" else "You"
            } else {
                name
            }
            showFlameOverlay = true
        }
        onDispose {
            holder.onLetItFlameReceived = null
        }
    }

    // Offer and swap animation state is reset each round through the roundsPlayed key.
    var pendingOfferedCard by remember(holder.roundsPlayed) { mutableStateOf<DralenexCard?>(null) }
    var swapAnim by remember(holder.roundsPlayed) { mutableStateOf<Triple<DralenexCard, DralenexCard, Boolean>?>(null) }
    var actionDeadlineMs by remember { mutableStateOf(0L) }
    var actionRemaining by remember { mutableStateOf<Int?>(null) }

    // Restarts the local action countdown whenever the acting seat or trick state changes.
    val timerKey = remember(engine.phase, engine.currentPlayerToAct, engine.trickNumber, engine.currentTrick.size) {
        "${engine.phase}-${engine.currentPlayerToAct}-${engine.trickNumber}-${engine.currentTrick.size}"
    }
    // Every key change cancels any running countdown and starts again with the full time. Clearing
    // the state first means no stale number stays on screen while an overlay is up or AI assist is
    // on.
    LaunchedEffect(timerKey, showStartBanner, showFlameOverlay, swapAnim, holder.aiAssistEnabled) {
        actionRemaining = null
        actionDeadlineMs = 0L
        // The countdown is held off while the start banner, flame overlay or swap animation is
        // showing. Dismissing one of them changes a key, which starts a fresh full-length
        // countdown.
        if (showStartBanner || showFlameOverlay || swapAnim != null) return@LaunchedEffect
        if (holder.aiAssistEnabled) return@LaunchedEffect
        val phase = engine.phase
        val localCanAct = when (phase) {
            GamePhase.CARD_PLAY -> engine.canPlayerPlayInCurrentTrick(holder.localSeat)
            GamePhase.BIDDING, GamePhase.MODE_SELECTION, GamePhase.CARD_SWITCH ->
                engine.currentPlayerToAct == holder.localSeat
            else -> false
        }
        if (!localCanAct) return@LaunchedEffect
        val seconds = when (phase) {
            GamePhase.CARD_PLAY -> 30
            GamePhase.BIDDING, GamePhase.MODE_SELECTION, GamePhase.CARD_SWITCH -> 25
            else -> return@LaunchedEffect
        }
        // The deadline is set once on the wall clock. The 200 ms polling only refreshes the
        // display and does not stretch the limit.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        actionDeadlineMs = deadline
        while (true) {
            val remainingMs = deadline - System.currentTimeMillis()
            if (remainingMs <= 0L) break
            // Rounds up to whole seconds, so 24,001 ms left shows 25 and 1 ms left shows 1; the
            // label never reads 0 while time remains.
            actionRemaining = ((remainingMs + 999L) / 1000L).toInt()
            delay(200L)
        }
        // Reached only when the full deadline passes. A change to any effect key cancels the
        // coroutine inside delay, so the auto action never fires for a turn that already moved on.
        actionRemaining = null
        actionDeadlineMs = 0L
        // Passes the phase captured when the countdown started, not the phase at expiry.
        holder.performLocalTimedAutoAction(phase)
    }

    // A this-round-only assist switches itself off once the round ends.
    LaunchedEffect(engine.phase) {
        if (holder.aiAssistEnabled && holder.aiAssistThisRoundOnly && engine.phase == GamePhase.ROUND_OVER) {
            holder.aiAssistEnabled = false
        }
    }

    // These are keyed on roundsPlayed, so every new round starts with no snapshots and with the
    // current phase as the tracked phase.
    var preSwitchHandsSnapshot by remember(holder.roundsPlayed) { mutableStateOf<List<List<DralenexCard>>?>(null) }
    var openingHandsSnapshot by remember(holder.roundsPlayed) { mutableStateOf<List<List<DralenexCard>>?>(null) }
    var lastTrackedPhase by remember(holder.roundsPlayed) { mutableStateOf(engine.phase) }

    LaunchedEffect(engine.phase) {
        // Copies each hand so later engine moves don't change the snapshot.
        fun snapshot(): List<List<DralenexCard>> = engine.hands.map { it.toList() }

        // lastTrackedPhase is written only at the end of this block, so here it still holds the
        // phase from the previous run. That gives each branch below the transition from old to
        // new.
        val old = lastTrackedPhase
        val phase = engine.phase
        // Gets the old and new phases before lastTrackedPhase is overwritten.
        holder.maybeAccumulateMakerDeclarerTotals(old, phase)
        if (phase == GamePhase.BIDDING) {
            preSwitchHandsSnapshot = null
            openingHandsSnapshot = null
        }
        // Captured on entering the switch from mode selection, before any card changes hands.
        if (phase == GamePhase.CARD_SWITCH && old == GamePhase.MODE_SELECTION) {
            preSwitchHandsSnapshot = snapshot()
        }
        // Captured when play begins, after any switch is done.
        if (phase == GamePhase.CARD_PLAY && (old == GamePhase.MODE_SELECTION || old == GamePhase.CARD_SWITCH)) {
            openingHandsSnapshot = snapshot()
        }
        // A round that goes from bidding straight to round over has no switch or play, so the
        // current hands are the opening hands.
        if (phase == GamePhase.ROUND_OVER && old == GamePhase.BIDDING) {
            openingHandsSnapshot = snapshot()
            preSwitchHandsSnapshot = null
        }
        lastTrackedPhase = phase
        if (phase == GamePhase.SCORING || phase == GamePhase.ROUND_OVER) {
            // The timeout streak is reset at each round boundary.
            holder.resetTimeoutStreakForRoundBoundary()
        }
        if (phase == GamePhase.GAME_OVER) {
            holder.hostAutoAckBotsForGameOver()
            val winTeam = engine.winningTeam
            // Records a match only on the transition into GAME_OVER and only when a winning team
            // exists.
            if (winTeam != null && old != GamePhase.GAME_OVER) {
                // Seats 0 and 2 make team 0, and seats 1 and 3 make team 1, the same pairing the
                // score line uses.
                val myTeam = holder.localSeat % 2
                MatchHistoryStore.record(
                    ctx,
                    MatchRecord(
                        System.currentTimeMillis(),
                        winTeam == myTeam,
                        engine.teamScores.getOrElse(myTeam) { 0 },
                        engine.teamScores.getOrElse(1 - myTeam) { 0 },
                        engine.winningScore,
                        engine.dralenexOnly,
                        holder.multiplayer != null,
                    ),
                )
            }
        }
    }

    // Round-over shows the hands from before the switch when there were any, otherwise the hands
    // at the start of play.
    val roundOverDisplayHands = preSwitchHandsSnapshot ?: openingHandsSnapshot

    // The key is the id of the first card in the last completed trick, so each new completed trick
    // restarts the 2.2 s timer.
    val completedTrickKey = engine.lastCompletedTrick?.firstOrNull()?.card?.id
    LaunchedEffect(completedTrickKey) {
        if (completedTrickKey == null) return@LaunchedEffect
        delay(2200L)
        // Clears the trick only if the same trick is still the last completed one and no card of
        // the next trick has been played. The bot pause after a finished trick is 2300 ms, so with
        // no other change this clear lands before the next bot card.
        if (engine.lastCompletedTrick?.firstOrNull()?.card?.id == completedTrickKey && engine.currentTrick.isEmpty()) {
            holder.mutate { it.clearLastCompletedTrick() }
        }
    }

    LaunchedEffect(version) {
        val phase = engine.phase
        val offered = engine.switchOfferedCard
        // Keeps the offered card while it is set, so it is still known after the switch completes
        // and play begins.
        if (phase == GamePhase.CARD_SWITCH && offered != null) {
            pendingOfferedCard = offered
        }
        // On reaching card play, the card the partner returned is taken as the last card in the
        // bidder's hand.
        if (phase == GamePhase.CARD_PLAY && pendingOfferedCard != null && swapAnim == null) {
            val bidder = engine.winningBid?.playerIndex
            val partner = engine.dralenexPartnerIndex
            val returned = bidder?.let { engine.hands.getOrNull(it)?.lastOrNull() }
            val offeredNow = pendingOfferedCard
            // If either card is unknown, no animation runs, but the pending offer is still cleared
            // below.
            if (returned != null && offeredNow != null) {
                val isParticipant = holder.localSeat == bidder || holder.localSeat == partner
                swapAnim = Triple(offeredNow, returned, isParticipant)
            }
            pendingOfferedCard = null
        }
        // Drops any leftover offer once the round is outside the switch and play phases.
        if (phase != GamePhase.CARD_SWITCH && phase != GamePhase.CARD_PLAY) {
            pendingOfferedCard = null
        }
    }

    // Bot turns are paced with phase-dependent pauses while no overlay is showing.
    LaunchedEffect(version, showStartBanner, showFlameOverlay, swapAnim) {
        if (showStartBanner || showFlameOverlay || swapAnim != null) return@LaunchedEffect
        do {
            val phase = engine.phase
            val justFinishedTrick = phase == GamePhase.CARD_PLAY && engine.currentTrick.isEmpty() &&
                engine.lastCompletedTrick != null && engine.trickNumber > 0
            val isOnlineHost = holder.multiplayer?.role == MultipeerManager.Role.HOST
            // Applies only to an online host, and only before anyone has acted in the first bid of
            // a round.
            val justStartedRound = isOnlineHost && phase == GamePhase.BIDDING &&
                engine.actedPlayers.isEmpty() && engine.trickNumber == 0
            val wait = when {
                justStartedRound -> 3500L
                justFinishedTrick -> 2300L
                // The bounds are inclusive, so a bidding pause is anywhere from 1200 to 2400 ms.
                phase == GamePhase.BIDDING -> (1200L..2400L).random()
                phase == GamePhase.MODE_SELECTION -> (1500L..2600L).random()
                phase == GamePhase.CARD_SWITCH -> (1000L..2000L).random()
                phase == GamePhase.CARD_PLAY -> (900L..2000L).random()
                phase == GamePhase.ROUND_OVER -> (350L..850L).random()
                else -> 500L
            }
            delay(wait)
        } while (holder.stepBotsOnce())
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DralenexTheme.feltDark),
    ) {
        val mp = holder.multiplayer

        activeFloodGlyph?.let { glyph ->
            EmojiFloodOverlay(glyph, { activeFloodGlyph = null })
        }

        // Online, each seat's avatar comes from the manager. Offline, only the local seat can have
        // one, the saved profile image. With no saved image, no avatar lookup is passed at all.
        val avatarForSeat: ((Int) -> Bitmap?)? = mp?.let { manager ->
            { seat: Int -> manager.playerAvatarBitmapForEngineSeat(seat) }
        } ?: run {
            val localBmp = remember(holder.localSeat) { ProfileAvatarStore.loadImage(ctx) }
            localBmp?.let { bmp -> { seat: Int -> if (seat == holder.localSeat) bmp else null } }
        }

        TableArea(
            holder.localSeat,
            engine.currentPlayerToAct,
            engine.currentTrick.toList(),
            engine.lastCompletedTrick?.toList(),
            engine.lastTrickWinner,
            Modifier
                .fillMaxSize()
                .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 110.dp),
            { seat -> "P${seat + 1}" },
            avatarForSeat,
            emojiReactions.flights,
            { id -> emojiReactions.removeFlight(id) },
            { seat -> emojiPickerTarget = seat },
            { seat ->
                // Tapping an opponent re-sends the last reaction, subject to the cooldown.
                val last = lastSentEmoji
                if (last != null && seat != holder.localSeat) {
                    // The effective cooldown is in seconds, so it is converted to milliseconds.
                    val cdMs = (RedeemFeatureStore.effectiveEmojiCooldown(ctx) * 1000).toLong()
                    val now = System.currentTimeMillis()
                    val elapsed = now - lastEmojiSentAt
                    // A zero timestamp means nothing has been sent yet, so the first reaction is
                    // never blocked.
                    if (lastEmojiSentAt > 0L && elapsed < cdMs) {
                        // Rounds up, with a minimum of 1. For example, a 5000 ms cooldown with
                        // 4200 ms elapsed gives (800 + 999) / 1000 = 1 second.
                        val remaining = ((cdMs - elapsed + 999) / 1000).coerceAtLeast(1L)
                        emojiCooldownNotice = emojiCdNotice(remaining)
                    } else {
                        // The timestamp is set only when a send goes through, so blocked taps do
                        // not extend the cooldown.
                        lastEmojiSentAt = now
                        val linger = RedeemFeatureStore.emojiLingerAtTargetUnlocked(ctx)
                        holder.sendEmoji(seat, last, linger)
                    }
                } else {
                    // With no previous reaction, or when tapping your own seat, the picker opens
                    // instead.
                    emojiPickerTarget = seat
                }
            },
            mp?.let { manager -> { seat: Int -> manager.nameForEngineSeat(seat) } },
            true,
        )

        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
        ) {
            ScoreLine(
                engine.teamScores[0],
                engine.teamScores[1],
                engine.winningScore,
                listOfNotNull(mp?.nameForEngineSeat(0), mp?.nameForEngineSeat(2)),
                listOfNotNull(mp?.nameForEngineSeat(1), mp?.nameForEngineSeat(3)),
            )
        }

        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val lastBid = engine.lastBidValue
            val lastBidder = engine.lastBidder
            if (lastBid != null && lastBidder != null) {
                // Offline, or when the manager has no name for the seat, a local seat name is
                // used.
                val bidderName = mp?.nameForEngineSeat(lastBidder) ?: seatNameOfL(lastBidder, holder.localSeat)
                ContractCapsule("${lastBid.wireName} \u00b7 $bidderName")
            }
            engine.selectedMode?.let { mode ->
                ContractCapsule(mode.displayName)
            }
            SettingsLauncherButton({ showSettings = true })
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 64.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (holder.aiAssistEnabled) {
                Box(
                    modifier = Modifier
                        .background(DralenexTheme.themeAccent.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
                        .border(1.dp, DralenexTheme.themeAccent, RoundedCornerShape(10.dp))
                        .clickable { holder.aiAssistEnabled = false }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = "\ud83e\udd16 " + L("Exit AI Assist", "\u9000\u51fa AI \u6258\u7ba1"),
                        color = DralenexTheme.feltDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val winningBid = engine.winningBid
            val isLocalBidder = winningBid != null && winningBid.playerIndex == holder.localSeat
            // The button is shown only to the winning bidder while a must-win applies, and is
            // hidden while the flame overlay is up.
            if (isLocalBidder && engine.bidderHasMustWin() && !showFlameOverlay) {
                LetItFlameButton({
                    MatchHistoryStore.incrementFlameCount(ctx)
                    holder.triggerLocalLetItFlame()
                })
            }

            when (engine.phase) {
                GamePhase.BIDDING -> {
                    // Bidding, mode and switch controls appear only on the local seat's turn.
                    if (engine.currentPlayerToAct == holder.localSeat) {
                        BiddingBar(
                            engine.lastBidValue,
                            {
                                tap(haptics)
                                audio.play(GameSound.BID_PLACE)
                                holder.placeBid(it)
                            },
                            {
                                tap(haptics)
                                audio.play(GameSound.PASS)
                                holder.pass()
                            },
                            remainingSeconds = actionRemaining,
                            dralenexOnly = engine.dralenexOnly,
                        )
                    }
                }
                GamePhase.MODE_SELECTION -> {
                    if (engine.currentPlayerToAct == holder.localSeat) {
                        ModeSelector({
                            tap(haptics)
                            audio.play(GameSound.MODE_SELECT)
                            holder.selectMode(it)
                        })
                    }
                }
                GamePhase.CARD_SWITCH -> {
                    if (engine.currentPlayerToAct == holder.localSeat) {
                        val isBidder = engine.winningBid?.playerIndex == holder.localSeat
                        val isPartner = engine.dralenexPartnerIndex == holder.localSeat
                        // The bidder is prompted until an offer is made. After that, only the
                        // partner gets a prompt.
                        if (isBidder && engine.switchOfferedCard == null) {
                            CardSwitchHint(
                                L(
                                    "Tap a card below to offer it to your partner, or decline.",
                                    "\u70b9\u51fb\u4e0b\u65b9\u4e00\u5f20\u724c\u4ea4\u7ed9\u642d\u6863\uff0c\u6216\u9009\u62e9\u4e0d\u6362\u3002",
                                ),
                                L("Decline switch", "\u4e0d\u6362"),
                                { holder.noSwitch() },
                            )
                        } else if (isPartner && engine.switchOfferedCard != null) {
                            CardSwitchHint(
                                L(
                                    "Pick a card from your hand to give back to the bidder.",
                                    "\u9009\u4e00\u5f20\u724c\u8fd8\u7ed9\u53eb\u724c\u65b9\u3002",
                                ),
                                null,
                                {},
                            )
                        }
                    }
                }
                else -> {}
            }

            val isMyTurnInPlay = engine.phase == GamePhase.CARD_PLAY &&
                engine.canPlayerPlayInCurrentTrick(holder.localSeat)
            val isMyTurnInSwitch = engine.phase == GamePhase.CARD_SWITCH &&
                engine.currentPlayerToAct == holder.localSeat
            val isBidder = engine.winningBid?.playerIndex == holder.localSeat
            val isPartner = engine.dralenexPartnerIndex == holder.localSeat
            // Looked up by id in the current hand. If the card has left the hand, this is null and
            // the confirm panel goes away.
            val selectedCard = selectedCardId?.let { id ->
                engine.hands.getOrNull(holder.localSeat)?.firstOrNull { it.id == id }
            }

            if (selectedCard != null) {
                // Picks the panel action from the phase and the local role. Any other case shows a
                // disabled "Play".
                val action: Triple<String, Boolean, () -> Unit> = when {
                    isMyTurnInPlay -> Triple(
                        L("Play", "\u51fa\u724c"),
                        engine.canPlay(selectedCard, holder.localSeat),
                        {
                            tap(haptics)
                            audio.play(GameSound.CARD_PLAY)
                            holder.playCard(selectedCard)
                            selectedCardId = null
                        },
                    )
                    // The bidder can offer a card only until an offer exists.
                    isMyTurnInSwitch && isBidder && engine.switchOfferedCard == null -> Triple(
                        L("Give to partner", "\u4ea4\u7ed9\u642d\u6863"),
                        true,
                        {
                            tap(haptics)
                            audio.play(GameSound.SWITCH_SLIDE)
                            holder.offerSwitch(selectedCard)
                            selectedCardId = null
                        },
                    )
                    // The partner can return a card only after an offer exists.
                    isMyTurnInSwitch && isPartner && engine.switchOfferedCard != null -> Triple(
                        L("Return to bidder", "\u8fd8\u7ed9\u53eb\u724c\u65b9"),
                        true,
                        {
                            tap(haptics)
                            audio.play(GameSound.SWITCH_COMPLETE)
                            holder.completeSwitch(selectedCard)
                            selectedCardId = null
                        },
                    )
                    else -> Triple(L("Play", "\u51fa\u724c"), false, {})
                }
                val (label, canDo, onPlay) = action
                ConfirmPlayPanel(
                    { selectedCardId = null },
                    onPlay,
                    canDo,
                    label,
                    remainingSeconds = actionRemaining,
                )
            }

            // Guards against a hands list that has no entry for the local seat.
            if (engine.hands.size > holder.localSeat) {
                val sortedHand = CardSorting.sortForDisplay(
                    engine.hands[holder.localSeat].toList(),
                    holder.sortMode,
                )
                // Keyed on roundsPlayed, so the hand is recreated and its enter animation plays
                // again each round. It stays visible the rest of the time.
                key(holder.roundsPlayed) {
                    AnimatedVisibility(
                        visible = true,
                        enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
                    ) {
                        HandView(
                            sortedHand,
                            { card ->
                                isMyTurnInSwitch ||
                                    (engine.phase == GamePhase.CARD_PLAY && engine.canPlay(card, holder.localSeat))
                            },
                            selectedCardId,
                            { id -> selectedCardId = if (selectedCardId == id) null else id },
                        )
                    }
                }
            }
        }

        PlayedCardsOverlay(
            holder.localSeat,
            engine.currentTrick.toList(),
            engine.lastCompletedTrick?.toList(),
            engine.lastTrickWinner,
            Modifier
                .fillMaxSize()
                .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 110.dp),
        )

        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(14.dp),
        ) {
            TrickHistoryLauncherButton({ showHistory = true })
        }

        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 12.dp, bottom = 12.dp)
                .background(DralenexTheme.feltDark.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
                .clickable {
                    // Toggles between the two sort modes. Any mode other than rank switches to
                    // rank.
                    holder.sortMode = if (holder.sortMode == HandSortMode.BY_RANK) {
                        HandSortMode.BY_SUIT
                    } else {
                        HandSortMode.BY_RANK
                    }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "\u21c5",
                    color = DralenexTheme.themeAccent.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (holder.sortMode == HandSortMode.BY_RANK) {
                        L("Rank", "\u70b9\u6570")
                    } else {
                        L("Suit", "\u82b1\u8272")
                    },
                    color = DralenexTheme.themeAccent.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        if (engine.phase == GamePhase.ROUND_OVER || engine.phase == GamePhase.GAME_OVER) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
            ) {
                RoundOverPanel(
                    engine.phase,
                    engine.lastRoundScores.toList(),
                    engine.teamScores.toList(),
                    engine.trickWinnerHistory.toList(),
                    engine.completedTricks.toList(),
                    roundOverDisplayHands,
                    { holder.makerContractTotals(it) },
                    engine.dralenexPartnerIndex,
                    engine.winningBid,
                    engine.winningTeam,
                    engine.selectedMode,
                    holder.localSeat,
                    mp != null,
                    mp?.role == MultipeerManager.Role.HOST,
                    holder.nextRoundAcknowledged.contains(holder.localSeat),
                    holder.nextRoundAcknowledged.size,
                    mp?.let { manager -> { seat: Int -> manager.nameForEngineSeat(seat) } },
                    { holder.localReadyForNextRound(engine.phase == GamePhase.GAME_OVER) },
                    mp?.let { { holder.hostDismissRoom() } },
                )
            }
        }

        AnimatedVisibility(
            visible = showHistory,
            enter = fadeIn() + scaleIn(initialScale = 0.96f),
            exit = fadeOut() + scaleOut(targetScale = 0.96f),
        ) {
            TrickHistoryPanel(
                engine.completedTricks.toList(),
                engine.trickWinnerHistory.toList(),
                holder.localSeat,
                { showHistory = false },
            )
        }

        AnimatedVisibility(
            visible = showSettings,
            enter = fadeIn() + scaleIn(initialScale = 0.96f),
            exit = fadeOut() + scaleOut(targetScale = 0.96f),
        ) {
            SettingsSheet(
                holder.sortMode,
                { holder.sortMode = it },
                holder.botRiskLevel,
                { holder.botRiskLevel = it },
                { holder.newGame() },
                { showSettings = false },
                mp?.let { manager -> { manager.requestQuitVote() } },
                holder.aiAssistEnabled,
                { holder.aiAssistEnabled = it },
                holder.aiAssistThisRoundOnly,
                { holder.aiAssistThisRoundOnly = it },
                holder.aiAssistRiskLevel,
                { holder.aiAssistRiskLevel = it },
            )
        }

        if (mp != null) {
            val vote = mp.quitVote
            AnimatedVisibility(
                visible = vote.active,
                enter = fadeIn() + scaleIn(initialScale = 0.95f),
                exit = fadeOut() + scaleOut(targetScale = 0.95f),
            ) {
                QuitVoteOverlay(
                    vote,
                    holder.localSeat,
                    { approve -> mp.submitQuitVote(approve) },
                    { mp.leaveRoom() },
                    { mp.dismissQuitVote() },
                )
            }

            val denial = vote.lastDenialNotice
            if (denial != null) {
                // Keyed on the notice text, so a new denial restarts the 2 s display.
                LaunchedEffect(denial) {
                    delay(2000L)
                    vote.clearDenialNotice()
                }
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 96.dp),
                ) {
                    Text(
                        text = denial + " " + L(
                            "declined the quit vote.",
                            "\u62d2\u7edd\u4e86\u9000\u51fa\u8bf7\u6c42\u3002",
                        ),
                        modifier = Modifier
                            .background(DralenexTheme.scoreLossRed.copy(alpha = 0.85f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = DralenexTheme.cream,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        val pickerTarget = emojiPickerTarget
        AnimatedVisibility(
            visible = pickerTarget != null,
            enter = fadeIn() + scaleIn(initialScale = 0.92f),
            exit = fadeOut() + scaleOut(targetScale = 0.92f),
        ) {
            if (pickerTarget != null) {
                // -1 when offline or when no actor is mapped to the seat, so the birthday check
                // below is false.
                val targetActor = mp?.seatActors?.getOrNull(pickerTarget) ?: -1
                val targetIsBirthday = mp?.actorHasBirthdayMode(targetActor) == true
                val (mkSuccess, mkFailure) = holder.makerContractTotals(pickerTarget)
                val targetName = seatNameOfL(pickerTarget, holder.localSeat)
                val palette = if (targetIsBirthday) birthdayEmojiPalette else defaultEmojiPalette
                val avatar = mp?.playerAvatarBitmapForEngineSeat(pickerTarget)
                    ?: if (pickerTarget == holder.localSeat) {
                        remember(holder.localSeat) { ProfileAvatarStore.loadImage(ctx) }
                    } else {
                        null
                    }
                val onTriple: ((String) -> Unit)? = if (tripletEnabled) {
                    { glyph ->
                        val cdMs = (RedeemFeatureStore.effectiveEmojiCooldown(ctx) * 1000).toLong()
                        val now = System.currentTimeMillis()
                        val elapsed = now - lastEmojiSentAt
                        if (lastEmojiSentAt > 0L && elapsed < cdMs) {
                            val remaining = ((cdMs - elapsed + 999) / 1000).coerceAtLeast(1L)
                            emojiCooldownNotice = emojiCdNotice(remaining)
                        } else {
                            lastEmojiSentAt = now
                            lastSentEmoji = glyph
                            tripletBuckets.getOrPut(glyph) { mutableListOf() }.add(now)
                            val linger = RedeemFeatureStore.emojiLingerAtTargetUnlocked(ctx)
                            pickerScope.launch {
                                // Sends three flights 120 ms apart. The cooldown counts them as a
                                // single send.
                                repeat(3) { i ->
                                    if (i > 0) delay(120L)
                                    holder.sendEmoji(pickerTarget, glyph, linger)
                                }
                            }
                            // A flood is sent only when its own feature is unlocked as well as the
                            // triple send.
                            if (floodEnabled) {
                                holder.sendEmojiFlood(glyph)
                            }
                        }
                    }
                } else {
                    null
                }
                EmojiPicker(
                    targetName,
                    { glyph ->
                        val cdMs = (RedeemFeatureStore.effectiveEmojiCooldown(ctx) * 1000).toLong()
                        val now = System.currentTimeMillis()
                        val elapsed = now - lastEmojiSentAt
                        if (lastEmojiSentAt > 0L && elapsed < cdMs) {
                            val remaining = ((cdMs - elapsed + 999) / 1000).coerceAtLeast(1L)
                            emojiCooldownNotice = emojiCdNotice(remaining)
                        } else {
                            lastEmojiSentAt = now
                            lastSentEmoji = glyph
                            val linger = RedeemFeatureStore.emojiLingerAtTargetUnlocked(ctx)
                            holder.sendEmoji(pickerTarget, glyph, linger)
                        }
                    },
                    { emojiPickerTarget = null },
                    onTriple,
                    avatar,
                    palette,
                    mkSuccess,
                    mkFailure,
                )
            }
        }

        val cooldownMsg = emojiCooldownNotice
        if (cooldownMsg != null) {
            LaunchedEffect(cooldownMsg) {
                delay(2000L)
                // Clears the notice only if a newer one has not replaced it in the meantime.
                if (emojiCooldownNotice == cooldownMsg) {
                    emojiCooldownNotice = null
                }
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 120.dp),
            ) {
                Text(
                    text = cooldownMsg,
                    modifier = Modifier
                        .background(DralenexTheme.feltDark.copy(alpha = 0.92f), RoundedCornerShape(20.dp))
                        .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    color = DralenexTheme.cream,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        if (engine.phase == GamePhase.GAME_OVER) {
            CelebrationOverlay()
        }

        if (showFlameOverlay) {
            LetItFlameOverlay(flameBidderLabel, {
                showFlameOverlay = false
                holder.mutate { }
            })
        }

        val pendingSwap = swapAnim
        if (pendingSwap != null) {
            CardSwitchExchangeOverlay(pendingSwap.first, pendingSwap.second, pendingSwap.third, { swapAnim = null })
        }

        if (showStartBanner) {
            // The first player is the seat after the dealer, wrapping around, so dealer 3 gives
            // seat 0.
            val firstPlayer = (engine.dealerIndex + 1) % 4
            val firstName = seatNameOfL(firstPlayer, holder.localSeat)
            GameStartBanner(
                L("$firstName goes first", "$firstName \u5148\u51fa\u724c"),
                { showStartBanner = false },
            )
        }
    }
}
