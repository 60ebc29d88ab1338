/*
 * Runs the in-game table screen on top of a GameStateHolder, whose engine supplies every value
 * drawn and whose methods receive every player action. GameScreen reads holder state and then
 * starts keyed effects: a per-turn action countdown, phase-transition tracking that snapshots
 * hands and records finished matches, a delayed clear of the last trick, the card-switch exchange
 * animation, and a paced loop that steps bots. Local Compose state (start banner, flame overlay,
 * swap animation) gates both the countdown and the bot loop, so those overlays must be dismissed
 * before play moves on. Emoji reactions share a cooldown timestamp and last-sent glyph between the
 * tap-to-resend path and the picker senders. The private composables below draw the scoreboard,
 * hints, round summary and quit vote.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState
import com.dralenex.engine.GamePhase
import com.dralenex.engine.DralenexCard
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
import com.dralenex.android.multiplayer.QuitVoteState
import com.dralenex.android.profile.MatchHistoryStore
import com.dralenex.android.profile.MatchRecord
import com.dralenex.android.profile.ProfileAvatarStore
import com.dralenex.engine.CardSorting
import com.dralenex.engine.HandSortMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.font.FontFamily
import com.dralenex.engine.GameMode
import com.dralenex.engine.DralenexEngine
import com.dralenex.engine.PlayedCard
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Small getter and setter helpers that read and write the Compose state values used by the
// game screen.
private fun getShowHistory(showHistoryState: MutableState<Boolean>): Boolean =
    showHistoryState.value

/**
 * Each setter writes straight into the MutableState, so any composable that reads that state is
 * recomposed with the new value.
 */
private fun setShowHistory(showHistoryState: MutableState<Boolean>, value: Boolean) {
    showHistoryState.value = value
}

private fun getShowSettings(showSettingsState: MutableState<Boolean>): Boolean =
    showSettingsState.value

private fun setShowSettings(showSettingsState: MutableState<Boolean>, value: Boolean) {
    showSettingsState.value = value
}

private fun getEmojiPickerTarget(emojiPickerTargetState: MutableState<Int?>): Int? =
    emojiPickerTargetState.value

private fun setEmojiPickerTarget(emojiPickerTargetState: MutableState<Int?>, value: Int?) {
    emojiPickerTargetState.value = value
}

private fun getLastSentEmoji(lastSentEmojiState: MutableState<String?>): String? =
    lastSentEmojiState.value

private fun setLastSentEmoji(lastSentEmojiState: MutableState<String?>, value: String?) {
    lastSentEmojiState.value = value
}

private fun getActiveFloodGlyph(activeFloodGlyphState: MutableState<String?>): String? =
    activeFloodGlyphState.value

private fun setActiveFloodGlyph(activeFloodGlyphState: MutableState<String?>, value: String?) {
    activeFloodGlyphState.value = value
}

private fun getLastEmojiSentAt(lastEmojiSentAtState: MutableState<Long>): Long =
    lastEmojiSentAtState.value

private fun setLastEmojiSentAt(lastEmojiSentAtState: MutableState<Long>, value: Long) {
    lastEmojiSentAtState.value = value
}

private fun getEmojiCooldownNotice(emojiCooldownNoticeState: MutableState<String?>): String? =
    emojiCooldownNoticeState.value

private fun setEmojiCooldownNotice(emojiCooldownNoticeState: MutableState<String?>, value: String?) {
    emojiCooldownNoticeState.value = value
}

private fun getSelectedCardId(selectedCardIdState: MutableState<String?>): String? =
    selectedCardIdState.value

private fun setSelectedCardId(selectedCardIdState: MutableState<String?>, value: String?) {
    selectedCardIdState.value = value
}

private fun getShowStartBanner(showStartBannerState: MutableState<Boolean>): Boolean =
    showStartBannerState.value

private fun setShowStartBanner(showStartBannerState: MutableState<Boolean>, value: Boolean) {
    showStartBannerState.value = value
}

private fun getShowFlameOverlay(showFlameOverlayState: MutableState<Boolean>): Boolean =
    showFlameOverlayState.value

private fun setShowFlameOverlay(showFlameOverlayState: MutableState<Boolean>, value: Boolean) {
    showFlameOverlayState.value = value
}

private fun getFlameBidderLabel(flameBidderLabelState: MutableState<String?>): String? =
    flameBidderLabelState.value

private fun setFlameBidderLabel(flameBidderLabelState: MutableState<String?>, value: String?) {
    flameBidderLabelState.value = value
}

private fun getPendingOfferedCard(pendingOfferedCardState: MutableState<DralenexCard?>): DralenexCard? =
    pendingOfferedCardState.value

private fun setPendingOfferedCard(pendingOfferedCardState: MutableState<DralenexCard?>, value: DralenexCard?) {
    pendingOfferedCardState.value = value
}

private fun getSwapAnim(
    swapAnimState: MutableState<Triple<DralenexCard?, DralenexCard?, Boolean>>
): Triple<DralenexCard?, DralenexCard?, Boolean> =
    swapAnimState.value

private fun setSwapAnim(
    swapAnimState: MutableState<Triple<DralenexCard?, DralenexCard?, Boolean>>,
    value: Triple<DralenexCard?, DralenexCard?, Boolean>
) {
    swapAnimState.value = value
}

private fun getActionDeadlineMs(actionDeadlineMsState: MutableState<Long>): Long =
    actionDeadlineMsState.value

private fun setActionDeadlineMs(actionDeadlineMsState: MutableState<Long>, value: Long) {
    actionDeadlineMsState.value = value
}

private fun getActionRemaining(actionRemainingState: MutableState<Int?>): Int? =
    actionRemainingState.value

private fun setActionRemaining(actionRemainingState: MutableState<Int?>, value: Int?) {
    actionRemainingState.value = value
}

private fun getPreSwitchHandsSnapshot(
    preSwitchHandsSnapshotState: MutableState<List<List<DralenexCard>>>
): List<List<DralenexCard>> =
    preSwitchHandsSnapshotState.value

private fun setPreSwitchHandsSnapshot(
    preSwitchHandsSnapshotState: MutableState<List<List<DralenexCard>>>,
    value: List<List<DralenexCard>>
) {
    preSwitchHandsSnapshotState.value = value
}

private fun getOpeningHandsSnapshot(
    openingHandsSnapshotState: MutableState<List<List<DralenexCard>>>
): List<List<DralenexCard>> =
    openingHandsSnapshotState.value

private fun setOpeningHandsSnapshot(
    openingHandsSnapshotState: MutableState<List<List<DralenexCard>>>,
    value: List<List<DralenexCard>>
) {
    openingHandsSnapshotState.value = value
}

private fun getLastTrackedPhase(lastTrackedPhaseState: MutableState<GamePhase>): GamePhase =
    lastTrackedPhaseState.value

private fun setLastTrackedPhase(lastTrackedPhaseState: MutableState<GamePhase>, value: GamePhase) {
    lastTrackedPhaseState.value = value
}

/**
 * Composes the whole table for the holder's local seat and wires every control back into the
 * holder. Effects keyed on version, engine.phase, roundsPlayed and the overlay flags drive the
 * timing: per-round state is created again when roundsPlayed changes, and any engine update that
 * bumps version re-runs the effects keyed on it. Bots advance and timeouts fire only while no
 * start banner, flame overlay or swap animation is showing.
 */
@Composable
fun GameScreen(
    modifier: Modifier = Modifier,
    holder: GameStateHolder = remember { GameStateHolder(0) },
) {
    // version is read here so that effects keyed on it restart whenever the holder reports an
    // engine change; engine itself is the same object across updates.
    val version = holder.version
    val engine = holder.engine
    val haptics = LocalHapticFeedback.current
    val ctx = LocalContext.current
    // One audio player per context is remembered for the life of this composition and shared by
    // every tap handler below.
    val audio = remember { GameAudio.shared(ctx) }
    var showHistory by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    val emojiReactions = remember { EmojiReactions() }
    var emojiPickerTarget by remember { mutableStateOf<Int?>(null) }
    val lastSentEmojiState = remember { mutableStateOf<String?>(null) }
    val lastSentEmoji by lastSentEmojiState
    val pickerScope = rememberCoroutineScope()
    // The redeem flags are read again on each recomposition rather than remembered, so an unlock
    // takes effect the next time the screen recomposes.
    val tripletEnabled = RedeemFeatureStore.emojiTripleSendUnlocked(ctx)
    val floodEnabled = RedeemFeatureStore.emojiFloodOnTripletUnlocked(ctx)
    // Per-glyph send timestamps used by the triplet sender; a plain remembered map rather than
    // Compose state, so changing it never triggers recomposition.
    val tripletBuckets = remember { mutableMapOf<String, MutableList<Long>>() }
    val activeFloodGlyphState = remember { mutableStateOf<String?>(null) }
    var activeFloodGlyph by activeFloodGlyphState
    val lastEmojiSentAtState = remember { mutableStateOf(0L) }
    var lastEmojiSentAt by lastEmojiSentAtState
    val emojiCooldownNoticeState = remember { mutableStateOf<String?>(null) }
    var emojiCooldownNotice by emojiCooldownNoticeState
    val emojiCdLanguage = LocalLocalization.current.language
    // Builds the cooldown message for a whole number of remaining seconds, with a Chinese branch
    // for AppLanguage.CHINESE and English otherwise; it is remembered per language so a language
    // change rebuilds it.
    val emojiCdNotice: (Long) -> String = remember(emojiCdLanguage) {
        { remaining: Long ->
            if (emojiCdLanguage == AppLanguage.CHINESE) {
                "\u8bf7\u518d\u7b49\u5f85 $remaining \u79d2\u540e\u518d\u53d1\u9001\u8868\u60c5\u3002"
            } else {
                "Wait ${remaining}s before sending another reaction."
            }
        }
    }

    // Installs the holder's incoming-emoji and flood callbacks for this composition and clears
    // them on dispose, so the holder stops writing into this screen's reaction list and flood
    // state once the screen leaves. A different holder disposes the old pair and installs a new
    // one.
    DisposableEffect(holder) {
        holder.onEmojiReceived = FlightSpawner(emojiReactions)
        holder.onEmojiFloodReceived = SetActiveFloodGlyph(activeFloodGlyphState)
        onDispose {
            holder.onEmojiReceived = null
            holder.onEmojiFloodReceived = null
        }
    }

    // Keyed on roundsPlayed, so any card selection is dropped when a new round begins.
    var selectedCardId by remember(holder.roundsPlayed) { mutableStateOf<String?>(null) }
    var showStartBanner by remember { mutableStateOf(true) }
    // The flame overlay flag and bidder label are kept as raw states because the flame handler
    // installed below writes them from outside this composable.
    val showFlameOverlayState = remember { mutableStateOf(false) }
    var showFlameOverlay by showFlameOverlayState
    val flameBidderLabelState = remember { mutableStateOf("") }
    val flameBidderLabel by flameBidderLabelState
    val flameLocalization = LocalLocalization.current

    // The incoming "let it flame" handler gets the audio player, the holder, the current
    // localization and both flame states, and is cleared on dispose like the emoji callbacks.
    DisposableEffect(holder) {
        holder.onLetItFlameReceived =
            FlameBurstHandler(audio, holder, flameLocalization, flameBidderLabelState, showFlameOverlayState)
        onDispose {
            holder.onLetItFlameReceived = null
        }
    }

    // The offered card and the pending swap animation are also per round; swapAnim holds (offered
    // card, returned card, whether the local seat took part in the switch).
    var pendingOfferedCard by remember(holder.roundsPlayed) { mutableStateOf<DralenexCard?>(null) }
    var swapAnim by remember(holder.roundsPlayed) { mutableStateOf<Triple<DralenexCard, DralenexCard, Boolean>?>(null) }
    // actionDeadlineMs holds the absolute wall-clock deadline of the running countdown, or 0 when
    // none runs; actionRemaining is the whole seconds shown to the player, or null to hide the
    // countdown.
    var actionDeadlineMs by remember { mutableStateOf(0L) }
    var actionRemaining by remember { mutableStateOf<Int?>(null) }

    // Restarts the local action countdown whenever the acting seat or trick state changes.
    val timerKey = remember(engine.phase, engine.currentPlayerToAct, engine.trickNumber, engine.currentTrick.size) {
        "${engine.phase}-${engine.currentPlayerToAct}-${engine.trickNumber}-${engine.currentTrick.size}"
    }
    // Countdown for the local seat's action. A change to any key cancels the running loop before
    // it can auto-act and starts over, so the timer restarts for every new turn, trick card or
    // overlay change.
    LaunchedEffect(timerKey, showStartBanner, showFlameOverlay, swapAnim, holder.aiAssistEnabled) {
        // Cleared first so a stale countdown never shows while the effect decides whether a new
        // one applies.
        actionRemaining = null
        actionDeadlineMs = 0L
        // No countdown runs while an overlay blocks the table; once it is dismissed the flag key
        // changes and the effect runs again.
        if (showStartBanner || showFlameOverlay || swapAnim != null) return@LaunchedEffect
        // With AI assist on, no local countdown is started.
        if (holder.aiAssistEnabled) return@LaunchedEffect
        val phase = engine.phase
        // Card play asks the engine whether the local seat may play into the current trick, while
        // the other action phases only check whose turn it is; every other phase has no timed
        // action.
        val localCanAct = when (phase) {
            GamePhase.CARD_PLAY -> engine.canPlayerPlayInCurrentTrick(holder.localSeat)
            GamePhase.BIDDING, GamePhase.MODE_SELECTION, GamePhase.CARD_SWITCH ->
                engine.currentPlayerToAct == holder.localSeat
            else -> false
        }
        if (!localCanAct) return@LaunchedEffect
        // Card play gets 30 seconds and the bidding, mode and switch decisions get 25.
        val seconds = when (phase) {
            GamePhase.CARD_PLAY -> 30
            GamePhase.BIDDING, GamePhase.MODE_SELECTION, GamePhase.CARD_SWITCH -> 25
            else -> return@LaunchedEffect
        }
        // System.currentTimeMillis is used so the countdown follows wall-clock time even if the
        // delays below run late.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        actionDeadlineMs = deadline
        while (true) {
            val remainingMs = deadline - System.currentTimeMillis()
            if (remainingMs <= 0L) break
            // Remaining milliseconds are rounded up to whole seconds, so 24,201 ms shows 25 and 1
            // ms shows 1; the loop breaks before 0 would ever be shown.
            actionRemaining = ((remainingMs + 999L) / 1000L).toInt()
            // Polling every 200 ms keeps the displayed second at most about 0.2 s late.
            delay(200L)
        }
        actionRemaining = null
        actionDeadlineMs = 0L
        // Reached only if the full time ran out with no key change; the phase captured when the
        // countdown started is handed to the holder's timed auto action.
        holder.performLocalTimedAutoAction(phase)
    }

    // A "this round only" AI assist is switched off as soon as the round reaches ROUND_OVER.
    LaunchedEffect(engine.phase) {
        if (holder.aiAssistEnabled && holder.aiAssistThisRoundOnly && engine.phase == GamePhase.ROUND_OVER) {
            holder.aiAssistEnabled = false
        }
    }

    // Hand snapshots and the last seen phase live for one round; lastTrackedPhase starts at the
    // engine phase current when the round's state is created.
    var preSwitchHandsSnapshot by remember(holder.roundsPlayed) { mutableStateOf<List<List<DralenexCard>>?>(null) }
    var openingHandsSnapshot by remember(holder.roundsPlayed) { mutableStateOf<List<List<DralenexCard>>?>(null) }
    var lastTrackedPhase by remember(holder.roundsPlayed) { mutableStateOf(engine.phase) }

    LaunchedEffect(engine.phase) {
        // Copies each hand with toList, so later changes to the engine's hands do not alter a
        // stored snapshot.
        fun snapshot(): List<List<DralenexCard>> = engine.hands.map { it.toList() }

        val old = lastTrackedPhase
        val phase = engine.phase
        // The holder gets the (old, new) phase pair on each observed phase change before the
        // snapshots are updated.
        holder.maybeAccumulateMakerDeclarerTotals(old, phase)
        // A new bidding phase drops both snapshots from any earlier state.
        if (phase == GamePhase.BIDDING) {
            preSwitchHandsSnapshot = null
            openingHandsSnapshot = null
        }
        // Hands are captured just as the card switch begins, before any card moves between bidder
        // and partner.
        if (phase == GamePhase.CARD_SWITCH && old == GamePhase.MODE_SELECTION) {
            preSwitchHandsSnapshot = snapshot()
        }
        // The opening hands are captured on entry to card play, coming either straight from mode
        // selection or after the switch.
        if (phase == GamePhase.CARD_PLAY && (old == GamePhase.MODE_SELECTION || old == GamePhase.CARD_SWITCH)) {
            openingHandsSnapshot = snapshot()
        }
        // A round that ends directly from bidding never reaches card play, so its opening hands
        // are taken here and any pre-switch snapshot is dropped.
        if (phase == GamePhase.ROUND_OVER && old == GamePhase.BIDDING) {
            openingHandsSnapshot = snapshot()
            preSwitchHandsSnapshot = null
        }
        // Stored after all the checks above so each one compares against the phase seen before
        // this change.
        lastTrackedPhase = phase
        // Scoring and round over are the round boundary at which the holder's timeout streak is
        // reset.
        if (phase == GamePhase.SCORING || phase == GamePhase.ROUND_OVER) {
            holder.resetTimeoutStreakForRoundBoundary()
        }
        // The host auto-acknowledges bots for game over each time this phase is observed, while
        // the match record below is written only on the transition into it.
        if (phase == GamePhase.GAME_OVER) {
            holder.hostAutoAckBotsForGameOver()
            val winTeam = engine.winningTeam
            // The old != GAME_OVER check keeps a repeated run of this effect from recording the
            // same match twice; nothing is recorded while the engine has no winning team.
            if (winTeam != null && old != GamePhase.GAME_OVER) {
                // Teams are seat parity: seats 0 and 2 are team 0, seats 1 and 3 are team 1, so 1
                // - myTeam is the other team. Missing score entries are recorded as 0.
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

    // The round summary prefers the hands from before the card switch and falls back to the
    // opening hands; it is null when neither was captured this round.
    val roundOverDisplayHands = preSwitchHandsSnapshot ?: openingHandsSnapshot

    // The first card's id identifies the last completed trick, so the clear effect below restarts
    // only when a different trick completes.
    val completedTrickKey = engine.lastCompletedTrick?.firstOrNull()?.card?.id
    LaunchedEffect(completedTrickKey) {
        if (completedTrickKey == null) return@LaunchedEffect
        // The finished trick stays visible for 2.2 seconds; the bot loop's 2300 ms pause after a
        // trick is slightly longer than this.
        delay(2200L)
        // Clears only if the same trick is still the last one and no card of a new trick has been
        // played yet.
        if (engine.lastCompletedTrick?.firstOrNull()?.card?.id == completedTrickKey && engine.currentTrick.isEmpty()) {
            holder.mutate(ClearLastTrick)
        }
    }

    // Runs after every engine change to turn a completed card switch into the exchange animation.
    LaunchedEffect(version) {
        val phase = engine.phase
        val offered = engine.switchOfferedCard
        // The offered card is kept locally while the switch is in progress, so it is still known
        // after the engine moves on to card play.
        if (phase == GamePhase.CARD_SWITCH && offered != null) {
            pendingOfferedCard = offered
        }
        // The animation is built once on entry to card play; an existing swapAnim blocks building
        // a second one.
        if (phase == GamePhase.CARD_PLAY && pendingOfferedCard != null && swapAnim == null) {
            val bidder = engine.winningBid?.playerIndex
            val partner = engine.dralenexPartnerIndex
            // The returned card is read as the last card in the bidder's hand; nothing is shown if
            // the bidder or that card is missing.
            val returned = bidder?.let { engine.hands.getOrNull(it)?.lastOrNull() }
            val offeredNow = pendingOfferedCard
            if (returned != null && offeredNow != null) {
                // The local seat is a participant when it is the bidder or the partner, which the
                // overlay receives as the third value of the triple.
                val isParticipant = holder.localSeat == bidder || holder.localSeat == partner
                swapAnim = Triple(offeredNow, returned, isParticipant)
            }
            // Cleared even when no animation could be built, so the check above does not run again
            // this round.
            pendingOfferedCard = null
        }
        // Any phase other than switch or play discards a leftover offered card.
        if (phase != GamePhase.CARD_SWITCH && phase != GamePhase.CARD_PLAY) {
            pendingOfferedCard = null
        }
    }

    // Bot turns are paced with phase-dependent pauses while no overlay is showing.
    LaunchedEffect(version, showStartBanner, showFlameOverlay, swapAnim) {
        // Bots are not stepped while an overlay is showing; dismissing it changes a key and
        // restarts the loop.
        if (showStartBanner || showFlameOverlay || swapAnim != null) return@LaunchedEffect
        do {
            val phase = engine.phase
            // A trick just ended when play is in card play, no card is on the table, a completed
            // trick is still present and at least one trick has been counted.
            val justFinishedTrick = phase == GamePhase.CARD_PLAY && engine.currentTrick.isEmpty() &&
                engine.lastCompletedTrick != null && engine.trickNumber > 0
            val isOnlineHost = holder.multiplayer?.role == MultipeerManager.Role.HOST
            // Only an online host adds the long pause at the start of a round, detected as bidding
            // with no actions yet and no tricks played.
            val justStartedRound = isOnlineHost && phase == GamePhase.BIDDING &&
                engine.actedPlayers.isEmpty() && engine.trickNumber == 0
            // Pause before each bot step; for example a bidding turn waits a random 1200 to 2400
            // ms, the start of an online host's round waits 3500 ms, and phases with no range wait
            // 500 ms.
            val wait = when {
                justStartedRound -> 3500L
                justFinishedTrick -> 2300L
                phase == GamePhase.BIDDING -> (1200L..2400L).random()
                phase == GamePhase.MODE_SELECTION -> (1500L..2600L).random()
                phase == GamePhase.CARD_SWITCH -> (1000L..2000L).random()
                phase == GamePhase.CARD_PLAY -> (900L..2000L).random()
                phase == GamePhase.ROUND_OVER -> (350L..850L).random()
                else -> 500L
            }
            // The loop repeats while stepBotsOnce returns true; any change to version restarts the
            // effect, which begins again with a fresh pause.
            delay(wait)
        } while (holder.stepBotsOnce())
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DralenexTheme.feltDark),
    ) {
        // mp is null in an offline game; every online-only name, avatar, vote and room control
        // below is derived from it.
        val mp = holder.multiplayer

        // The flood overlay is shown for the active glyph and clears that state when it finishes.
        activeFloodGlyph?.let { glyph ->
            EmojiFloodOverlay(glyph, { activeFloodGlyph = null })
        }

        // Online, avatars come from the multiplayer manager per engine seat; offline, only the
        // local seat can have an avatar, loaded from the stored profile image, and the provider is
        // null when there is no image.
        val avatarForSeat: ((Int) -> Bitmap?)? = mp?.let { manager ->
            { seat: Int -> manager.playerAvatarBitmapForEngineSeat(seat) }
        } ?: run {
            // Loaded once per local seat so the image is not read again on every recomposition.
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
            { "" },
            avatarForSeat,
            emojiReactions.flights,
            { id -> emojiReactions.removeFlight(id) },
            { seat -> emojiPickerTarget = seat },
            { seat ->
                // Tapping an opponent re-sends the last reaction, subject to the cooldown.
                val last = lastSentEmoji
                // A tap on another seat resends the last reaction directly; a tap on the local
                // seat, or before any reaction was sent, opens the picker instead.
                if (last != null && seat != holder.localSeat) {
                    // The effective cooldown is scaled by 1000 into milliseconds and compared with
                    // the time since the last send, which this path shares with the picker
                    // senders.
                    val cdMs = (RedeemFeatureStore.effectiveEmojiCooldown(ctx) * 1000).toLong()
                    val now = System.currentTimeMillis()
                    val elapsed = now - lastEmojiSentAt
                    // A zero timestamp means nothing was sent yet, so the first send always goes
                    // through.
                    if (lastEmojiSentAt > 0L && elapsed < cdMs) {
                        // Remaining time is rounded up to whole seconds and kept at least 1; for
                        // example a 5000 ms cooldown with 1200 ms elapsed gives (3800 + 999) /
                        // 1000 = 4 seconds.
                        val remaining = ((cdMs - elapsed + 999) / 1000).coerceAtLeast(1L)
                        emojiCooldownNotice = emojiCdNotice(remaining)
                    } else {
                        lastEmojiSentAt = now
                        val linger = RedeemFeatureStore.emojiLingerAtTargetUnlocked(ctx)
                        holder.sendEmoji(seat, last, linger)
                    }
                } else {
                    // Opens the emoji picker aimed at the tapped seat.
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
            // Team 0 is seats 0 and 2 and team 1 is seats 1 and 3; offline the name lists are
            // empty because listOfNotNull drops the null names.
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
                // Offline, or when the manager has no name, the bidder is shown by position
                // relative to the local seat.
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
            // While AI assist is on, a tappable chip at the top centre turns it off.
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
            // Shown only to the local winning bidder, only while the engine reports a must-win
            // bid, and hidden while the flame overlay is up.
            if (isLocalBidder && engine.bidderHasMustWin() && !showFlameOverlay) {
                LetItFlameButton({
                    // The local flame count is incremented before the holder triggers the flame.
                    MatchHistoryStore.incrementFlameCount(ctx)
                    holder.triggerLocalLetItFlame()
                })
            }

            when (engine.phase) {
                GamePhase.BIDDING -> {
                    // The bidding bar appears only on the local seat's turn and shows the running
                    // countdown.
                    if (engine.currentPlayerToAct == holder.localSeat) {
                        BiddingBar(
                            engine.lastBidValue,
                            {
                                haptics.tap()
                                audio.play(GameSound.BID_PLACE)
                                holder.placeBid(it)
                            },
                            {
                                haptics.tap()
                                audio.play(GameSound.PASS)
                                holder.pass()
                            },
                            secondsRemaining = actionRemaining,
                            dralenexOnly = engine.dralenexOnly,
                        )
                    }
                }
                GamePhase.MODE_SELECTION -> {
                    if (engine.currentPlayerToAct == holder.localSeat) {
                        ModeSelector({
                            haptics.tap()
                            audio.play(GameSound.MODE_SELECT)
                            holder.selectMode(it)
                        })
                    }
                }
                GamePhase.CARD_SWITCH -> {
                    if (engine.currentPlayerToAct == holder.localSeat) {
                        val isBidder = engine.winningBid?.playerIndex == holder.localSeat
                        val isPartner = engine.dralenexPartnerIndex == holder.localSeat
                        // Before an offer is made, the bidder sees the instruction together with a
                        // decline button.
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
                            // After the offer, the partner sees only the instruction; with a null
                            // label no button is drawn, so the empty handler is never used.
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

            // These turn flags are used both for the confirm panel and for marking which hand
            // cards are playable.
            val isMyTurnInPlay = engine.phase == GamePhase.CARD_PLAY &&
                engine.canPlayerPlayInCurrentTrick(holder.localSeat)
            val isMyTurnInSwitch = engine.phase == GamePhase.CARD_SWITCH &&
                engine.currentPlayerToAct == holder.localSeat
            val isBidder = engine.winningBid?.playerIndex == holder.localSeat
            val isPartner = engine.dralenexPartnerIndex == holder.localSeat
            // The selected id is resolved against the local hand each time, so a card that has
            // left the hand gives null and hides the confirm panel.
            val selectedCard = selectedCardId?.let { id ->
                engine.hands.getOrNull(holder.localSeat)?.firstOrNull { it.id == id }
            }

            if (selectedCard != null) {
                // Chooses the confirm button's label, enabled state and handler: play during card
                // play, offer during the bidder's switch turn, return during the partner's switch
                // turn, and otherwise a disabled "Play" with an empty handler. Each enabled
                // handler clears the selection after acting.
                val action: Triple<String, Boolean, () -> Unit> = when {
                    isMyTurnInPlay -> Triple(
                        L("Play", "\u51fa\u724c"),
                        engine.canPlay(selectedCard, holder.localSeat),
                        {
                            haptics.tap()
                            audio.play(GameSound.CARD_PLAY)
                            holder.playCard(selectedCard)
                            selectedCardId = null
                        },
                    )
                    isMyTurnInSwitch && isBidder && engine.switchOfferedCard == null -> Triple(
                        L("Give to partner", "\u4ea4\u7ed9\u642d\u6863"),
                        true,
                        {
                            haptics.tap()
                            audio.play(GameSound.SWITCH_SLIDE)
                            holder.offerSwitch(selectedCard)
                            selectedCardId = null
                        },
                    )
                    isMyTurnInSwitch && isPartner && engine.switchOfferedCard != null -> Triple(
                        L("Return to bidder", "\u8fd8\u7ed9\u53eb\u724c\u65b9"),
                        true,
                        {
                            haptics.tap()
                            audio.play(GameSound.SWITCH_COMPLETE)
                            holder.completeSwitch(selectedCard)
                            selectedCardId = null
                        },
                    )
                    else -> Triple(L("Play", "\u51fa\u724c"), false, {})
                }
                // The confirm panel gets the same countdown as the bidding bar.
                val (label, canDo, onPlay) = action
                ConfirmPlayPanel(
                    { selectedCardId = null },
                    onPlay,
                    canDo,
                    label,
                    secondsRemaining = actionRemaining,
                )
            }

            // Guards the index read below when the engine has fewer hands than the local seat
            // number.
            if (engine.hands.size > holder.localSeat) {
                val sortedHand = CardSorting.sortForDisplay(
                    engine.hands[holder.localSeat].toList(),
                    holder.sortMode,
                )
                // Keyed on roundsPlayed so the hand's visibility wrapper is created anew for each
                // round.
                key(holder.roundsPlayed) {
                    AnimatedVisibility(
                        visible = true,
                        enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
                    ) {
                        // During the local switch turn every card is selectable; during card play
                        // only cards the engine allows. Tapping the selected card again clears the
                        // selection.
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

        // Uses the same padding as the table area so played cards line up with the seats drawn
        // under them.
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
                    // Each tap flips the holder's sort mode between rank and suit; the hand is
                    // re-sorted on the next recomposition.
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

        // The summary panel covers the table for both round over and game over.
        if (engine.phase == GamePhase.ROUND_OVER || engine.phase == GamePhase.GAME_OVER) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
            ) {
                // The next-round action passes whether the game is over; the dismiss handler
                // exists only online.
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
            // The settings sheet gets a quit-vote starter only online; each setting writes
            // straight back to the holder.
            SettingsSheet(
                holder.sortMode,
                { holder.sortMode = it },
                holder.botRiskLevel,
                { holder.botRiskLevel = it },
                { holder.newGame() },
                { showSettings = false },
                mp?.let { manager -> GameScreenStartQuitVote(manager) },
                holder.aiAssistEnabled,
                { holder.aiAssistEnabled = it },
                holder.aiAssistThisRoundOnly,
                { holder.aiAssistThisRoundOnly = it },
                holder.aiAssistRiskLevel,
                { holder.aiAssistRiskLevel = it },
            )
        }

        // The quit vote and its denial notice are drawn only for online games.
        if (mp != null) {
            val vote = mp.quitVote
            AnimatedVisibility(
                visible = vote.active,
                enter = fadeIn() + scaleIn(initialScale = 0.95f),
                exit = fadeOut() + scaleOut(targetScale = 0.95f),
            ) {
                // An approval invokes the agree action built for the manager and a refusal the
                // deny action; closing cancels the vote.
                QuitVoteOverlay(
                    vote,
                    holder.localSeat,
                    { approve -> if (approve) GameScreenAgreeToQuit(mp)() else GameScreenDenyQuitVote(mp)() },
                    // Leaving is quitting for this player alone: the quit handler leaves and returns to HOME.
                    { mp.onQuitConfirmed?.invoke() ?: mp.leave() },
                    { vote.cancel() },
                )
            }

            // A denial notice is shown for about two seconds and then cleared through the vote
            // state; a new denial text restarts the timer.
            val denial = vote.lastDenialNotice
            if (denial != null) {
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

        // The picker target is copied into a local value so the content below reads a stable,
        // smart-cast seat.
        val pickerTarget = emojiPickerTarget
        AnimatedVisibility(
            visible = pickerTarget != null,
            enter = fadeIn() + scaleIn(initialScale = 0.92f),
            exit = fadeOut() + scaleOut(targetScale = 0.92f),
        ) {
            if (pickerTarget != null) {
                // An actor of -1 is used offline or when the seat has no actor, which feeds the
                // birthday check below.
                val targetActor = mp?.seatActors?.getOrNull(pickerTarget) ?: -1
                val targetIsBirthday = mp?.actorHasBirthdayMode(targetActor) == true
                // The target's maker success and failure totals are shown inside the picker.
                val (mkSuccess, mkFailure) = holder.makerContractTotals(pickerTarget)
                val targetName = seatNameOfL(pickerTarget, holder.localSeat)
                val palette = if (targetIsBirthday) BirthdayEmojiPalette else DefaultEmojiPalette
                // Offline the only avatar available is the local profile image, shown when the
                // local seat is the target.
                val avatar = mp?.playerAvatarBitmapForEngineSeat(pickerTarget)
                    ?: if (pickerTarget == holder.localSeat) {
                        remember(holder.localSeat) { ProfileAvatarStore.loadImage(ctx) }
                    } else {
                        null
                    }
                // The triple-send handler exists only when that feature is unlocked; it shares the
                // cooldown timestamp, notice and last-sent states with the single sender.
                val onTriple: ((String) -> Unit)? = if (tripletEnabled) {
                    GameScreenEmojiTripletSender(
                        ctx, emojiCdNotice, pickerScope, floodEnabled, pickerTarget, tripletBuckets, holder,
                        lastEmojiSentAtState, emojiCooldownNoticeState, lastSentEmojiState,
                    )
                } else {
                    null
                }
                // Both senders receive the same cooldown timestamp and notice state as the
                // tap-to-resend path, so one cooldown covers all three.
                EmojiPicker(
                    targetName,
                    GameScreenEmojiSenderWithCooldown(
                        ctx, emojiCdNotice, holder, pickerTarget, lastEmojiSentAtState, emojiCooldownNoticeState,
                        lastSentEmojiState,
                    ),
                    { emojiPickerTarget = null },
                    onTriple,
                    avatar,
                    palette,
                    mkSuccess,
                    mkFailure,
                )
            }
        }

        // A cooldown notice stays for two seconds.
        val cooldownMsg = emojiCooldownNotice
        if (cooldownMsg != null) {
            LaunchedEffect(cooldownMsg) {
                delay(2000L)
                // The text is compared again after the delay so the effect clears only the notice
                // it was started for.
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

        // The celebration overlay runs for as long as the game is over.
        if (engine.phase == GamePhase.GAME_OVER) {
            CelebrationOverlay()
        }

        if (showFlameOverlay) {
            // Dismissing the flame overlay hides it before applying the flame mutation; hiding it
            // also lets the countdown and bot loop resume.
            LetItFlameOverlay(flameBidderLabel, {
                showFlameOverlay = false
                holder.mutate(LetItFlameMutation)
            })
        }

        val pendingSwap = swapAnim
        if (pendingSwap != null) {
            // Clearing swapAnim when the exchange animation finishes unblocks the countdown and
            // the bot loop.
            CardSwitchExchangeOverlay(pendingSwap.first, pendingSwap.second, pendingSwap.third, { swapAnim = null })
        }

        if (showStartBanner) {
            // The first player is the seat after the dealer, wrapping past 3; for example dealer 3
            // gives seat 0.
            val firstPlayer = (engine.dealerIndex + 1) % 4
            val firstName = seatNameOfL(firstPlayer, holder.localSeat)
            GameStartBanner(
                L("$firstName goes first", "$firstName \u5148\u51fa\u724c"),
                { showStartBanner = false },
            )
        }
    }
}

// Draws the score row for the two teams and the target between them.
@Composable
private fun ScoreLine(
    team0: Int,
    team1: Int,
    target: Int,
    team0Names: List<String> = emptyList(),
    team1Names: List<String> = emptyList(),
) {
    // Felt panel backing behind the scoreboard.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .background(DralenexTheme.feltGreen.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Teams (team0, team1) are labelled 1 / 2 for the user.
        TeamScoreColumn(teamNumber = 1, score = team0, memberNames = team0Names)
        // The middle column separates the two scores and shows the target score.
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "–",
                color = DralenexTheme.themeAccent.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            Text(
                text = L("to $target", "目标 $target"),
                color = DralenexTheme.themeAccent.copy(alpha = 0.7f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        TeamScoreColumn(teamNumber = 2, score = team1, memberNames = team1Names)
    }
}

// Shows one team's number, its member names and its score; the score shakes briefly
// whenever it changes to a negative value.
@Composable
private fun TeamScoreColumn(
    teamNumber: Int,
    score: Int,
    memberNames: List<String>,
) {
    // Any score below zero counts as in the hole and is drawn in the hole colour.
    val isInHole = score < 0
    val shakeOffset = remember { Animatable(0f) }

    // Shake animation when in "the hole"
    LaunchedEffect(score) {
        if (score < 0) {
            // The effect also runs when the column first appears, so a negative score shakes then
            // too, and again on every change between negative values. Four swings of -3 to +3 and
            // a return to 0, each 80 ms, take about 720 ms.
            repeat(4) {
                shakeOffset.animateTo(-3f, animationSpec = tween(80))
                shakeOffset.animateTo(3f, animationSpec = tween(80))
            }
            shakeOffset.animateTo(0f, animationSpec = tween(80))
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = L("Team $teamNumber", "第 $teamNumber 队"),
            color = DralenexTheme.themeAccent.copy(alpha = 0.8f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The names line is left out when no member names were given, as in offline games.
        if (memberNames.isNotEmpty()) {
            Text(
                text = memberNames.joinToString(" & "),
                color = DralenexTheme.cream.copy(alpha = 0.55f),
                fontSize = 9.sp,
                maxLines = 1,
            )
        }
        Text(
            text = score.toString(),
            color = if (isInHole) DralenexTheme.inTheHoleRed else DralenexTheme.cream,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.graphicsLayer { translationX = shakeOffset.value },
        )
    }
}

/**
 * Shows the current phase with whose turn it is, naming the local seat as "Your turn" and other
 * seats by position.
 */
@Composable
private fun PhaseBanner(
    phase: GamePhase,
    currentSeat: Int,
    localSeat: Int,
) {
    val isMyTurn = currentSeat == localSeat
    val whose = if (isMyTurn) L("Your turn", "轮到你") else seatNameOfL(currentSeat, localSeat)
    // This when has no else branch, so it must list every GamePhase value; adding a phase to the
    // enum needs a branch here.
    val text = when (phase) {
        GamePhase.BIDDING        -> "${L("Bidding", "叫牌")} — $whose"
        GamePhase.MODE_SELECTION -> "${L("Pick a mode", "选择模式")} — $whose"
        GamePhase.CARD_SWITCH    -> "${L("Card switch", "换牌")} — $whose"
        GamePhase.DEALING        -> L("Dealing…", "发牌中……")
        GamePhase.CARD_PLAY      -> "${L("Card play", "出牌")} — $whose"
        GamePhase.SCORING        -> L("Scoring…", "计分中……")
        GamePhase.ROUND_OVER     -> L("Round over", "本局结束")
        GamePhase.GAME_OVER      -> L("Game over", "游戏结束")
    }
    Text(
        text = text,
        color = DralenexTheme.themeAccent,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(
                DralenexTheme.feltDark.copy(alpha = 0.55f),
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

/**
 * The centred contract / status capsule shown mid-table, a single line of
 * [label] on a rounded, outlined background.
 */
@Composable
private fun ContractCapsule(label: String) {
    Text(
        text = label,
        color = DralenexTheme.themeAccent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier
            .background(
                DralenexTheme.feltDark.copy(alpha = 0.60f),
                RoundedCornerShape(20.dp),
            )
            .border(
                1.dp,
                DralenexTheme.themeAccent.copy(alpha = 0.4f),
                RoundedCornerShape(20.dp),
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/**
 * Names a seat by its position relative to the local seat: (absSeat - localSeat + 4) % 4 adds 4 so
 * the offset stays non-negative for seats 0 to 3. For example, local seat 1 and absSeat 0 give
 * offset 3, "Left"; offset 1 is "Right" and 2 is "Partner".
 */
@Composable
private fun seatNameOfL(absSeat: Int, localSeat: Int): String =
    when ((absSeat - localSeat + 4) % 4) {
        0 -> L("You", "你")
        1 -> L("Right", "右家")
        2 -> L("Partner", "搭档")
        else -> L("Left", "左家")
    }

/**
 * Bidder label relative to [localSeat], in English or Chinese depending on
 * [language].
 */
internal fun seatLabelForBidder(
    absSeat: Int,
    localSeat: Int,
    language: AppLanguage,
): String {
    // This variant takes the language as a parameter, so it can run outside composition, and uses
    // the same offset mapping as seatNameOfL.
    val zh = language == AppLanguage.CHINESE
    return when ((absSeat - localSeat + 4) % 4) {
        0 -> if (zh) "你" else "You"
        1 -> if (zh) "右家" else "Right"
        2 -> if (zh) "搭档" else "Partner"
        else -> if (zh) "左家" else "Left"
    }
}

// Draws an instruction line in a bordered, felt-coloured panel and, when an action
// label is given, a button beneath it.
@Composable
private fun CardSwitchHint(instruction: String, actionLabel: String?, onAction: () -> Unit) {
    // Used for both switch hints.
    Column(
        modifier = Modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(instruction, color = DralenexTheme.cream, fontSize = 13.sp)
        // onAction is wired to a button only when there is a label to show.
        if (actionLabel != null) {
            Button(
                onClick = onAction,
                modifier = Modifier.padding(top = 6.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DralenexTheme.themeAccent,
                    contentColor = DralenexTheme.feltDark,
                ),
            ) {
                Text(actionLabel, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Summary panel shown when a round or the game ends.
@Composable
private fun RoundOverPanel(
    phase: GamePhase,
    lastRoundScores: List<Int>,
    teamScores: List<Int>,
    trickWinnerHistory: List<Int>,
    completedTricks: List<List<PlayedCard>>,
    openingHandsSnapshot: List<List<DralenexCard>>? = null,
    makerTotalsForSeat: ((Int) -> Pair<Int, Int>)? = null,
    dralenexPartnerIndex: Int?,
    winningBid: DralenexEngine.WinningBid?,
    winningTeam: Int?,
    selectedMode: GameMode?,
    localSeat: Int,
    isOnline: Boolean,
    isHost: Boolean,
    iAcked: Boolean,
    ackCount: Int,
    /**
     * Optional name provider. Used in the maker-stats grid so a
     * player's name appears next to their success/failure tally
     * instead of the bare seat label.
     */
    nameForSeat: ((Int) -> String?)? = null,
    onNext: () -> Unit,
    onDismissRoom: (() -> Unit)? = null,
) {
    // Tricks are counted by the winner's seat parity; for example winners [0, 1, 2, 2, 3, 0] give
    // team 0 four tricks and team 1 two.
    val tricksByTeam = IntArray(2) { 0 }
    trickWinnerHistory.forEach { tricksByTeam[it % 2]++ }
    val ourTeam = localSeat % 2
    val ourTricks = tricksByTeam[ourTeam]
    val theirTricks = tricksByTeam[1 - ourTeam]

    val contractLine = winningBid?.let { wb ->
        val bidderTeam = wb.playerIndex % 2
        // The bidder's team is also seat parity, so the contract is judged on the tricks of bidder
        // and partner together.
        val bidderTricks = tricksByTeam[bidderTeam]
        val target = wb.bid.numericTricks
        // Phrase the contract result with the bidder's name so the
        // perspective is unambiguous regardless of which side bid it:
        //   - made: "<bidder> made the 6 contract"
        //   - set:  "<bidder> set on 6" (failed to take enough tricks)
        val bidder = seatNameOfL(wb.playerIndex, localSeat)
        // A Dralenex bid is made only by taking all 6 tricks, and any other bid is made by reaching
        // its numeric trick count. For example, a bid worth 4 with 5 tricks is made, but a Dralenex
        // with 5 tricks is set.
        val made = if (wb.bid.isDralenex) bidderTricks == 6 else bidderTricks >= target
        val bid = wb.bid.wireName
        if (made) {
            L("$bidder made the $bid contract ($bidderTricks of 6 tricks)",
              "$bidder 完成 $bid 叫（共拿到 $bidderTricks 墩）")
        } else {
            // "Set" means the bidder failed the contract.
            L("$bidder set on $bid ($bidderTricks of 6 tricks)",
              "$bidder 失败 $bid 叫（共拿到 $bidderTricks 墩）")
        }
    }

    val gameOver = phase == GamePhase.GAME_OVER
    // If the game is over but no winning team is set, the headline falls back to "Round Complete".
    val headline = when {
        gameOver && winningTeam == ourTeam -> L("You & Partner win!",  "你们获胜！")
        gameOver && winningTeam != null    -> L("Opponents win!",      "对手获胜！")
        else                               -> L("Round Complete",      "本局结束")
    }

    // Final-score row, shown only at GAME_OVER when a winning team is
    // known: the winners' score first, then the losers'.
    val finalScoreLine = if (gameOver && winningTeam != null) {
        // Missing team score entries read as 0 rather than failing.
        val winnerScore = teamScores.getOrNull(winningTeam) ?: 0
        val loserScore  = teamScores.getOrNull(1 - winningTeam) ?: 0
        "$winnerScore – $loserScore"
    } else null

    // Cap the panel at 92 % of the available height and scroll the
    // body when it overflows so the bottom buttons stay reachable.
    // The 0.94 alpha keeps the panel readable over the table.
    Box(
        modifier = Modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.94f), RoundedCornerShape(14.dp))
            .fillMaxHeight(0.92f)
            .fillMaxWidth(0.96f)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The opening hands are shown in the four table corners around
        // the panel's text and buttons.
        FourCornerOpeningHands(
            completedTricks = completedTricks,
            openingHandsSnapshot = openingHandsSnapshot,
            dralenexPartnerIndex = dralenexPartnerIndex,
            localSeat = localSeat,
            mode = selectedMode,
            nameForSeat = nameForSeat,
        ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(headline, color = DralenexTheme.themeAccent, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            if (finalScoreLine != null) {
                // Larger than the headline so the deciding score
                // stands out.
                Text(finalScoreLine,
                     color = DralenexTheme.themeAccent, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                     modifier = Modifier.padding(top = 4.dp))
            }
            if (contractLine != null) {
                Text(contractLine, color = DralenexTheme.cream.copy(alpha = 0.85f), fontSize = 12.sp,
                     modifier = Modifier.padding(top = 4.dp))
            }
            // Team score deltas + running totals. Two side-by-side cards
            // so each team's reward (or non-reward) is unmistakable.
            val youDelta = lastRoundScores.getOrNull(ourTeam) ?: 0
            // Scores are ordered from the viewer's side: the viewer's team's delta and total come
            // first, whatever its engine index, with missing entries read as 0.
            val oppDelta = lastRoundScores.getOrNull(1 - ourTeam) ?: 0
            val youTotal = teamScores.getOrNull(ourTeam) ?: 0
            val oppTotal = teamScores.getOrNull(1 - ourTeam) ?: 0
            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Labels are seat-relative: `Team 1` is always the
                // viewer's team and `Team 2` always the opponents.
                TeamScoreBox(L("Team 1", "1 队"), youDelta, youTotal)
                TeamScoreBox(L("Team 2", "2 队"), oppDelta, oppTotal)
            }
            // Trick count summary.
            Text(
                text = L(
                    "Tricks: You & Partner $ourTricks · Opponents $theirTricks",
                    "墩数：你和搭档 $ourTricks · 对手 $theirTricks",
                ),
                modifier = Modifier.padding(top = 10.dp),
                color = DralenexTheme.cream.copy(alpha = 0.7f),
                fontSize = 11.sp,
            )
            // Per-maker stats: a small grid under the trick row with
            // four cells in two rows of two. Each cell shows a seat's
            // name and its cumulative success/failure tally. Shown only
            // when maker totals are supplied.
            if (makerTotalsForSeat != null) {
                Column(
                    modifier = Modifier.padding(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Seat offsets from the local seat, two per row.
                    val visualSeats = listOf(3, 2, 0, 1)
                    // Chunking [3, 2, 0, 1] gives a top row of left and partner and a bottom row
                    // of you and right.
                    visualSeats.chunked(2).forEach { rowSeats ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowSeats.forEach { offset ->
                                val absSeat = (localSeat + offset) % 4
                                // Offsets are turned back into absolute seats; for example, local
                                // seat 2 with offset 3 gives seat 1 and with offset 1 gives seat
                                // 3.
                                val (succ, fail) = makerTotalsForSeat(absSeat)
                                // Online names are preferred, with the seat-relative label as the
                                // fallback.
                                val nm = nameForSeat?.invoke(absSeat) ?: seatNameOfL(absSeat, localSeat)
                                MakerStatCell(nm, succ, fail)
                            }
                        }
                    }
                }
            }
            // Online ready counter, shown until the game is over.
            if (isOnline && !gameOver) {
                // Shows how many seats have acknowledged, out of four.
                Text(
                    text = L("Ready", "已准备") + " $ackCount/4",
                    modifier = Modifier.padding(top = 6.dp),
                    color = DralenexTheme.cream.copy(alpha = 0.85f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Online GAME_OVER auto-dismiss countdown for the host; the
            // room is dismissed when it runs out.
            if (isOnline && gameOver && isHost && onDismissRoom != null) {
                // The countdown state and loop are keyed on phase, so they start at 60 on entering
                // game over; leaving this branch or the composition cancels the loop and nothing
                // is dismissed.
                val countdownSeconds = remember(phase) { mutableStateOf(60) }
                LaunchedEffect(phase) {
                    for (s in 60 downTo 1) {
                        countdownSeconds.value = s
                        kotlinx.coroutines.delay(1_000)
                    }
                    countdownSeconds.value = 0
                    // After about 60 one-second steps the host dismisses the room automatically.
                    onDismissRoom.invoke()
                }
                Text(
                    text = L("Auto-dismiss in ${countdownSeconds.value}s",
                             "${countdownSeconds.value} 秒后自动关闭"),
                    modifier = Modifier.padding(top = 6.dp),
                    color = DralenexTheme.cream.copy(alpha = 0.88f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Local 60s auto-advance countdown for online ROUND_OVER,
            // reset by phase change. GAME_OVER and offline mode have no
            // timer.
            val roundSecondsLeft = remember(phase, gameOver) {
                // Every online client runs this countdown so the button can show the seconds, but
                // only the host acts when it reaches 0.
                mutableStateOf(if (!gameOver && isOnline) 60 else 0)
            }
            if (!gameOver && isOnline) {
                LaunchedEffect(phase) {
                    for (s in 60 downTo 1) {
                        roundSecondsLeft.value = s
                        kotlinx.coroutines.delay(1_000)
                    }
                    roundSecondsLeft.value = 0
                    // The host's timer calls onNext at zero; other clients only display the count.
                    if (isHost) onNext()
                }
            }
            // Action button. Online it is disabled once this client has
            // acked so repeated taps don't resend the ack.
            Button(
                onClick = onNext,
                modifier = Modifier.padding(top = 12.dp),
                enabled = !isOnline || !iAcked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = DralenexTheme.themeAccent,
                    contentColor = DralenexTheme.feltDark,
                    disabledContainerColor = DralenexTheme.themeAccent.copy(alpha = 0.35f),
                    disabledContentColor = DralenexTheme.feltDark.copy(alpha = 0.5f),
                ),
            ) {
                // The label reflects state: "New Game" at game over, the ready count once this
                // client has acknowledged, otherwise "Next Round" with the seconds left online,
                // for example "Next Round (37s)".
                Text(
                    text = when {
                        gameOver -> L("New Game", "新游戏")
                        isOnline && iAcked -> L("Waiting", "等待中") + " $ackCount/4"
                        isOnline -> L("Next Round", "下一局") + " (${roundSecondsLeft.value}s)"
                        else -> L("Next Round", "下一局")
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
            // Online GAME_OVER: the host also gets a button to dismiss
            // the room right away.
            if (isOnline && gameOver && isHost && onDismissRoom != null) {
                Button(
                    onClick = onDismissRoom,
                    modifier = Modifier.padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DralenexTheme.feltDark.copy(alpha = 0.7f),
                        contentColor = DralenexTheme.cream,
                    ),
                ) {
                    Text(
                        text = L("Exit Table", "退出牌桌"),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        }
    }
}

// Draws one maker's stat cell: the name and the success and failure scores
// in a small bordered row.
@Composable
private fun MakerStatCell(name: String, success: Int, failure: Int) {
    // Draws a name, then successes with a plus sign in the win colour and failures with a minus
    // sign in the loss colour.
    Row(
        modifier = Modifier
            .background(DralenexTheme.feltGreen.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = name,
            color = DralenexTheme.themeAccent.copy(alpha = 0.92f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        Text("--", color = DralenexTheme.cream.copy(alpha = 0.38f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text("+$success", color = DralenexTheme.scoreWinGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text("/", color = DralenexTheme.cream.copy(alpha = 0.45f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text("-$failure", color = DralenexTheme.scoreLossRed, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** Signed score change above a small caption, coloured by gain or loss. */
@Composable
private fun ScoreDeltaPill(label: String, delta: Int) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // signed gives the plus sign for zero too, so a zero delta reads "+0" in the neutral
        // colour.
        Text(
            text = signed(delta),
            color = when {
                delta > 0 -> DralenexTheme.scoreWinGreen
                delta < 0 -> DralenexTheme.scoreLossRed
                else -> DralenexTheme.cream
            },
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            color = DralenexTheme.cream.copy(alpha = 0.7f),
            fontSize = 11.sp,
        )
    }
}

// Non-negative values get an explicit plus sign.
private fun signed(n: Int): String = if (n >= 0) "+$n" else n.toString()

/**
 * Every tap handler in GameScreen uses this one haptic type; the suppression keeps the call free
 * of deprecation warnings.
 */
@Suppress("DEPRECATION")
private fun HapticFeedback.tap() {
    performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

@Composable
private fun LetItFlameButton(onClick: () -> Unit) {
    // The outer box draws the dark backing and accent border around the button.
    Box(
        Modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.85f), shape = RoundedCornerShape(12.dp))
            .border(1.dp, DralenexTheme.themeAccent, RoundedCornerShape(12.dp)),
    ) {
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = DralenexTheme.themeAccent,
                contentColor = DralenexTheme.feltDark,
            ),
        ) {
            Text("Let It Flame", fontWeight = FontWeight.Bold)
        }
    }
}

// Draws a team's title, score delta and running total.
@Composable
private fun TeamScoreBox(title: String, delta: Int, total: Int) {
    // The delta shows with its sign and gain or loss colour above the running total.
    Column(
        modifier = Modifier
            .background(DralenexTheme.feltGreen.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.32f), RoundedCornerShape(10.dp))
            .padding(horizontal = 22.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 11.sp, color = DralenexTheme.cream.copy(alpha = 0.75f), fontWeight = FontWeight.SemiBold)
        Text(
            text = signed(delta),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = when {
                delta > 0 -> DralenexTheme.scoreWinGreen
                delta < 0 -> DralenexTheme.scoreLossRed
                else -> DralenexTheme.cream
            },
        )
        // A 1 sp blank text inside a padded, tinted box draws the thin rule between delta and
        // total.
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .background(DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(2.dp))
                .padding(horizontal = 1.dp, vertical = 0.5.dp),
        ) { Text(" ", fontSize = 1.sp) } // thin rule
        Text(
            text = "${L("Total", "总分")} $total",
            fontSize = 11.sp,
            color = DralenexTheme.cream.copy(alpha = 0.78f),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * The online quit vote: who asked to quit and how many seats have agreed, with agree and decline
 * while the local seat has not voted yet, plus leaving the room and closing the overlay.
 */
@Composable
private fun QuitVoteOverlay(
    vote: QuitVoteState,
    localSeat: Int,
    onVote: (Boolean) -> Unit,
    onLeave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The half-transparent black backdrop fills the screen behind the vote card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .background(DralenexTheme.feltDark.copy(alpha = 0.95f), RoundedCornerShape(16.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = L("${vote.initiatorName} wants to quit", "${vote.initiatorName} 请求退出"),
                color = DralenexTheme.themeAccent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The tally is the number of seats that have voted out of the count the vote requires.
            Text(
                text = L("Votes", "票数") + " ${vote.voters.size}/${vote.requiredCount}",
                color = DralenexTheme.cream,
                fontSize = 13.sp,
            )
            val buttonColors = ButtonDefaults.buttonColors(
                containerColor = DralenexTheme.themeAccent,
                contentColor = DralenexTheme.feltDark,
            )
            // Each seat votes once, so the choice is offered only until the local seat is counted.
            if (localSeat !in vote.voters) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = { onVote(true) }, colors = buttonColors) {
                        Text(L("Agree", "同意"), fontWeight = FontWeight.Bold)
                    }
                    Button(onClick = { onVote(false) }, colors = buttonColors) {
                        Text(L("Decline", "拒绝"), fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Leave and Close are shown whether or not the local seat has voted.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onLeave, colors = buttonColors) {
                    Text(L("Leave", "离开"), fontWeight = FontWeight.Bold)
                }
                Button(onClick = onDismiss, colors = buttonColors) {
                    Text(L("Close", "关闭"), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
