package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.PlayedCard
import kotlinx.coroutines.launch

@Composable
fun TableArea(
    localSeat: Int,
    currentSeat: Int,
    currentTrick: List<PlayedCard>,
    lastCompletedTrick: List<PlayedCard>?,
    lastTrickWinner: Int?,
    modifier: Modifier = Modifier,
    activeEmojiFor: (Int) -> String = { "" },
    /** Optional per-engine-seat avatar photo. */
    avatarForEngineSeat: ((Int) -> android.graphics.Bitmap?)? = null,
    /** Reaction emojis currently in flight. */
    emojiFlights: List<EmojiFlight> = emptyList(),
    onEmojiFlightDone: (Long) -> Unit = {},
    /** Optional — fires with the tapped engine seat's index when the user taps that
     *  player's avatar. The local player's own avatar is not wired up. */
    onSeatTap: ((Int) -> Unit)? = null,
    /** Optional — same as [onSeatTap] but fires on a double-tap. */
    onSeatDoubleTap: ((Int) -> Unit)? = null,
    /** Optional — the player's name for a given engine seat, or null. */
    nameForEngineSeat: ((Int) -> String?)? = null,
    /**
     * When true, the trick-card slots in the center of the table are not rendered.
     */
    omitPlayedCards: Boolean = false,
) {
    // Partner is opposite local; right is the next seat after local, left the one before.
    val rightSeat = (localSeat + 1) % 4
    val partnerSeat = (localSeat + 2) % 4
    val leftSeat = (localSeat + 3) % 4

    val toShow: List<PlayedCard> =
        if (currentTrick.isEmpty()) lastCompletedTrick.orEmpty() else currentTrick

    // This is the size inside the 12dp padding, because onSizeChanged comes after padding. It
    // matches the coordinate space the emoji flights are laid out in.
    var tableSizePx by remember { mutableStateOf(IntSize.Zero) }

    Box(modifier = modifier.fillMaxSize().padding(12.dp)
        .onSizeChanged { tableSizePx = it }) {
        // Top (partner)
        Box(modifier = Modifier.align(Alignment.TopCenter)) {
            // Each tap lambda is remembered per callback and seat, so its identity stays stable
            // across recompositions while the inputs are unchanged.
            PlayerSeatView(
                label = L("Partner", "搭档"),
                isCurrentTurn = currentSeat == partnerSeat,
                playerName = nameForEngineSeat?.invoke(partnerSeat),
                avatarBitmap = avatarForEngineSeat?.invoke(partnerSeat),
                activeEmoji = activeEmojiFor(partnerSeat),
                onTap = onSeatTap?.let { cb -> remember(cb, partnerSeat) { { cb(partnerSeat) } } },
                onDoubleTap = onSeatDoubleTap?.let { cb -> remember(cb, partnerSeat) { { cb(partnerSeat) } } },
            )
        }

        // Left
        Box(modifier = Modifier.align(Alignment.CenterStart)) {
            PlayerSeatView(
                label = L("Left", "左家"),
                isCurrentTurn = currentSeat == leftSeat,
                playerName = nameForEngineSeat?.invoke(leftSeat),
                avatarBitmap = avatarForEngineSeat?.invoke(leftSeat),
                activeEmoji = activeEmojiFor(leftSeat),
                onTap = onSeatTap?.let { cb -> remember(cb, leftSeat) { { cb(leftSeat) } } },
                onDoubleTap = onSeatDoubleTap?.let { cb -> remember(cb, leftSeat) { { cb(leftSeat) } } },
            )
        }

        // Right
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            PlayerSeatView(
                label = L("Right", "右家"),
                isCurrentTurn = currentSeat == rightSeat,
                playerName = nameForEngineSeat?.invoke(rightSeat),
                avatarBitmap = avatarForEngineSeat?.invoke(rightSeat),
                activeEmoji = activeEmojiFor(rightSeat),
                onTap = onSeatTap?.let { cb -> remember(cb, rightSeat) { { cb(rightSeat) } } },
                onDoubleTap = onSeatDoubleTap?.let { cb -> remember(cb, rightSeat) { { cb(rightSeat) } } },
            )
        }

        // Bottom (local)
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            PlayerSeatView(
                label = L("You", "你"),
                isCurrentTurn = currentSeat == localSeat,
                playerName = nameForEngineSeat?.invoke(localSeat),
                avatarBitmap = avatarForEngineSeat?.invoke(localSeat),
                // The local seat gets no emoji and no tap handlers.
            )
        }

        // Center-area played cards, each in the slot between the table center and the
        // seat that played it.
        if (!omitPlayedCards) {
            toShow.forEach { play ->
                val isJustPlayed = currentTrick.isNotEmpty()
                val isSweep = !isJustPlayed && play.playerIndex == lastTrickWinner
                // The +4 keeps the value non-negative, because Kotlin's % takes the sign of the
                // dividend. For example, localSeat 3 and playerIndex 1 give (1 - 3 + 4) % 4 = 2,
                // which is the partner slot at the top.
                val direction = (play.playerIndex - localSeat + 4) % 4
                Box(modifier = Modifier.playedCardSlot(direction)) {
                    CardView(play.card, true, isSweep, false, 44, 66)
                }
            }
        }

        // Trick-won banner — shows an explicit "<Name> wins!" callout for the completed
        // trick, on top of the per-card winner highlight, then fades it out.
        if (currentTrick.isEmpty() && lastTrickWinner != null && lastCompletedTrick != null) {
            // The offset is computed the same way as a card's direction: 0 is you, 1 is right, 2
            // is partner, and anything else is left.
            val winnerName = seatNameByOffset((lastTrickWinner - localSeat + 4) % 4)
            // Keyed off the trick's first card so a repeat sweep (same winner, new trick)
            // still re-runs the fade-in/fade-out instead of staying visible from the last one.
            val bannerKey = lastCompletedTrick.firstOrNull()?.card?.id
            var bannerFading by remember(bannerKey) { mutableStateOf(false) }
            androidx.compose.runtime.LaunchedEffect(bannerKey) {
                bannerFading = false
                // When the completed trick is empty, bannerKey is null and the banner stays fully
                // opaque with no fade.
                if (bannerKey != null) {
                    // This uses the same 1400 ms hold as the PlayedCardsOverlay collapse, so the
                    // banner and the cards leave together. With the 700 ms fade, the banner is
                    // gone about 2.1 s after the trick completes.
                    kotlinx.coroutines.delay(1400)
                    bannerFading = true
                }
            }
            val bannerAlpha by androidx.compose.animation.core.animateFloatAsState(
                targetValue = if (bannerFading) 0f else 1f,
                animationSpec = androidx.compose.animation.core.tween(700),
                label = "trickBannerFade"
            )
            Text(
                text = "$winnerName ${L("wins!", "赢得本墩！")}",
                modifier = Modifier.align(Alignment.Center)
                    .alpha(bannerAlpha)
                    .background(
                        DralenexTheme.feltDark.copy(alpha = 0.88f),
                        RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = DralenexTheme.themeAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Reaction emojis — flown from the sender's seat to the recipient's.
        // Drawn on top of everything above so it's never hidden behind a card or avatar.
        if (tableSizePx.width > 0 && tableSizePx.height > 0) {
            // Flights are composed only once a non-zero size has been reported, so anchors are
            // never computed against a 0×0 table. Until then their animations do not start and
            // onEmojiFlightDone is not called.
            // Keyed by id, so a flight keeps its state when an earlier one is removed from the list.
            emojiFlights.forEach { flight ->
                androidx.compose.runtime.key(flight.id) {
                    EmojiFlightView(
                        flight = flight,
                        tableWidthPx = tableSizePx.width.toFloat(),
                        tableHeightPx = tableSizePx.height.toFloat(),
                        localSeat = localSeat,
                        onComplete = { onEmojiFlightDone(flight.id) }
                    )
                }
            }
        }
    }
}

/**
 * Renders a single flying reaction emoji: it pops in at the sender's seat, travels toward
 * the recipient's seat, optionally lingers there for two seconds when
 * [EmojiFlight.lingerAtTarget] is set, pops out, and then reports done via [onComplete].
 */
@Composable
private fun EmojiFlightView(
    flight: EmojiFlight,
    tableWidthPx: Float,
    tableHeightPx: Float,
    localSeat: Int,
    onComplete: () -> Unit
) {
    val density = LocalDensity.current
    // Each seat anchors its emoji flight to a fixed point near that player's avatar.
    val fromAnchor = emojiFlightVisualSeat(localSeat, flight.fromEngineSeat)
    val toAnchor = emojiFlightVisualSeat(localSeat, flight.toEngineSeat)

    val (startX, startY) = emojiFlightAnchor(
        tableWidthPx, tableHeightPx, density, fromAnchor
    )
    val (endX, endY) = emojiFlightAnchor(
        tableWidthPx, tableHeightPx, density, toAnchor
    )

    // The state is keyed by flight id, so one flight never reuses another flight's animation
    // state.
    val progress = remember(flight.id) { androidx.compose.animation.core.Animatable(0f) }
    val alpha = remember(flight.id) { androidx.compose.animation.core.Animatable(0f) }
    val scale = remember(flight.id) { androidx.compose.animation.core.Animatable(0.6f) }

    // Each coroutineScope waits for all of its children. Phase one therefore lasts 1500 ms (the
    // travel), lingering adds 2000 ms, and pop-out adds 250 ms, giving 1750 ms or 3750 ms in total
    // before onComplete.
    androidx.compose.runtime.LaunchedEffect(flight.id) {
        // Pop in at the start (fade 0→1, grow 0.6→1.0), travel, then pop out at the end
        // (fade 1→0, shrink 1.0→0.6). Each phase runs its animations concurrently.
        kotlinx.coroutines.coroutineScope {
            launch { alpha.animateTo(1f, androidx.compose.animation.core.tween(250)) }
            launch { scale.animateTo(1f, androidx.compose.animation.core.tween(300)) }
            progress.animateTo(1f, androidx.compose.animation.core.tween(1500))
        }
        if (flight.lingerAtTarget) {
            kotlinx.coroutines.delay(2000L)
        }
        kotlinx.coroutines.coroutineScope {
            launch { alpha.animateTo(0f, androidx.compose.animation.core.tween(250)) }
            launch { scale.animateTo(0.6f, androidx.compose.animation.core.tween(250)) }
        }
        onComplete()
    }

    val currentX = startX + (endX - startX) * progress.value
    val currentY = startY + (endY - startY) * progress.value

    androidx.compose.material3.Text(
        text = flight.emoji,
        modifier = Modifier
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // The offsets centre the emoji on the current point. toInt truncates toward zero.
                val xOffset = (currentX - placeable.width / 2f).toInt()
                val yOffset = (currentY - placeable.height / 2f).toInt()
                // The layout takes the whole parent area so the offsets are table coordinates.
                // This needs bounded max constraints, which the fillMaxSize parent Box provides.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(xOffset, yOffset)
                }
            }
            .graphicsLayer {
                // graphicsLayer comes after layout, so it wraps only the text. Scaling therefore
                // happens about the emoji's own centre, not the table's.
                scaleX = scale.value
                scaleY = scale.value
                this.alpha = alpha.value
            },
        fontSize = 36.sp
    )
}

/**
 * Maps an engine seat (0..3, world-fixed: 0/2 = N–S partners, 1/3 = E–W partners) to
 * a visual quadrant (0 = bottom/south/local, 1 = right/east, 2 = top/north/partner,
 * 3 = left/west) relative to the local player's seat. [localSeat] is the engine seat
 * this particular client occupies, same as everywhere else in this file.
 */
private fun emojiFlightVisualSeat(localSeat: Int, engineSeat: Int): Int =
    (engineSeat - localSeat + 4) % 4

/**
 * For example, on a 360×600 px table at density 1, visual 0 maps to (180, 564), visual 1 to (324,
 * 300), and visual 2 to (180, 46).
 */
private fun emojiFlightAnchor(
    tableWidthPx: Float,
    tableHeightPx: Float,
    density: Density,
    visual: Int
): Pair<Float, Float> = with(density) {
    // Roughly at each seat's avatar: 36dp in from the matching table edge (46dp at the
    // top), centered along that edge. Not pixel-precise to the avatar itself.
    val pad = 36.dp.toPx()
    // The else branch is reached only when a seat outside 0..3 makes the visual index fall outside
    // 0..3. Such a flight then starts or ends at the table centre.
    when (visual) {
        0 -> Pair(tableWidthPx / 2f, tableHeightPx - pad)
        1 -> Pair(tableWidthPx - pad, tableHeightPx / 2f)
        2 -> Pair(tableWidthPx / 2f, 46.dp.toPx())
        3 -> Pair(pad, tableHeightPx / 2f)
        else -> Pair(tableWidthPx / 2f, tableHeightPx / 2f)
    }
}

/**
 * Any offset other than 0..2 returns "Left".
 */
private fun seatNameByOffset(offset: Int): String = when (offset) {
    0 -> "You"
    1 -> "Right"
    2 -> "Partner"
    else -> "Left"
}

/**
 * Played cards of the current (or just-completed) trick, drawn as a standalone overlay.
 * After a completed trick has been shown briefly, the non-winning cards slide to the
 * winner's slot and all cards fade out.
 */
@Composable
fun PlayedCardsOverlay(
    localSeat: Int,
    currentTrick: List<PlayedCard>,
    lastCompletedTrick: List<PlayedCard>?,
    lastTrickWinner: Int?,
    modifier: Modifier = Modifier,
) {
    val isShowingJustPlayed = currentTrick.isNotEmpty()
    val toShow: List<PlayedCard> =
        if (currentTrick.isEmpty()) lastCompletedTrick.orEmpty() else currentTrick
    // While the trick is in progress, the leader's card shows face-up and the others are
    // face-down, so everyone sees what suit is being asked for. isLeader is based on
    // the first card's playerIndex (the seat that played first), NOT currentSeat.
    val leaderSeat = toShow.firstOrNull()?.playerIndex
    // Trick-take collapse: after a sweep, briefly show the completed trick, then slide
    // non-winner cards into the winner's slot and fade all cards out. Keyed off the
    // trick's first card (same pattern as the TableArea banner), so a repeat sweep by
    // the same seat re-runs the whole animation.
    val trickKey = lastCompletedTrick?.firstOrNull()?.card?.id
    var collapsing by remember(trickKey) { mutableStateOf(false) }
    // isShowingJustPlayed is a key so the collapse resets to false as soon as the next trick's
    // first card appears.
    androidx.compose.runtime.LaunchedEffect(trickKey, isShowingJustPlayed) {
        collapsing = false
        // While a trick is in progress, or when there is no completed trick, cards never collapse.
        if (trickKey == null || isShowingJustPlayed) return@LaunchedEffect
        // Completed trick only — long enough to register the winner, then go.
        kotlinx.coroutines.delay(1400)
        collapsing = true
    }
    Box(modifier = modifier.fillMaxSize().padding(12.dp)) {
        toShow.forEach { play ->
            val isSweep = !isShowingJustPlayed && play.playerIndex == lastTrickWinner
            val isLeader = leaderSeat != null && play.playerIndex == leaderSeat
            // Only an in-progress trick hides cards. A completed trick shows every card face-up.
            val isFaceDown = isShowingJustPlayed && !isLeader
            val direction = (play.playerIndex - localSeat + 4) % 4
            // A null winner leaves every card in its own slot. The cards still fade, because
            // trickAlpha depends only on collapsing.
            val winnerDirection = lastTrickWinner?.let { (it - localSeat + 4) % 4 }
            val collapsingToWinner =
                collapsing && winnerDirection != null && !isSweep
            val translateProgress by androidx.compose.animation.core.animateFloatAsState(
                targetValue = if (collapsingToWinner) 1f else 0f,
                animationSpec = androidx.compose.animation.core.tween(700),
                label = "trickFly"
            )
            val trickAlpha by androidx.compose.animation.core.animateFloatAsState(
                targetValue = if (collapsing) 0f else 1f,
                animationSpec = androidx.compose.animation.core.tween(
                    if (collapsing && isSweep) 500 else 700),
                label = "trickFade"
            )
            Box(
                modifier = Modifier.playedCardSlotAnimated(
                    direction,
                    if (collapsingToWinner) winnerDirection else null,
                    translateProgress
                ).alpha(trickAlpha)
            ) {
                CardView(play.card, true, isSweep, isFaceDown, 44, 66)
            }
        }
    }
}

/**
 * Places a trick card in the slot between the table center and the seat at [visualSeat]
 * (0 = local/bottom, 1 = right, 2 = partner/top, 3 = left).
 */
@Composable
private fun Modifier.playedCardSlot(visualSeat: Int): Modifier =
    playedCardSlotAnimated(visualSeat, flyToSeat = null, progress = 0f)

/**
 * Like [playedCardSlot], but when [flyToSeat] is set the card is moved toward that seat's
 * slot by [progress] (0 = own slot, 1 = target slot).
 */
@Composable
private fun Modifier.playedCardSlotAnimated(
    visualSeat: Int,
    flyToSeat: Int?,
    progress: Float
): Modifier {
    val density = LocalDensity.current
    // cardHalfW and cardHalfH are half of the 44 and 66 sizes passed to CardView.
    val gap = with(density) { 22.dp.toPx() }
    val seatRadius = with(density) { 28.dp.toPx() }
    val cardHalfW = with(density) { 22.dp.toPx() }
    val cardHalfH = with(density) { 33.dp.toPx() }
    // The reported size is only the card's, but the offset is measured from the box's top-left.
    // This relies on the parent Box placing the child at TopStart.
    return this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // maxWidth and maxHeight must be bounded. The fillMaxSize parent Box guarantees this.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()

        val (fromCx, fromCy) = seatCenter(
            w, seatRadius, gap,
            cardHalfW, h, cardHalfH,
            visualSeat
        )
        val (finalCx, finalCy) = if (flyToSeat != null) {
            val (toCx, toCy) = seatCenter(
                w, seatRadius, gap,
                cardHalfW, h, cardHalfH,
                flyToSeat
            )
            // This is linear interpolation: progress 0 keeps the card in its own slot, and 1 puts
            // it exactly in the target slot.
            fromCx + (toCx - fromCx) * progress to fromCy + (toCy - fromCy) * progress
        } else {
            fromCx to fromCy
        }

        layout(placeable.width, placeable.height) {
            placeable.place(
                (finalCx - placeable.width / 2f).toInt(),
                (finalCy - placeable.height / 2f).toInt()
            )
        }
    }
}

/**
 * Card center for a visual seat inside a box of width [w] and height [boxH]. Any seat
 * other than 0–2 is treated as the left seat.
 */
private fun seatCenter(
    w: Float, seatRadiusPx: Float, gapPx: Float,
    cardHalfW: Float, boxH: Float, cardHalfH: Float,
    visualSeat: Int
): Pair<Float, Float> {
    // padPx is raw pixels, not scaled by density like the other distances.
    val padPx = 30f
    return when (visualSeat) {
        // At density 2 with w = 1000, seat 0 is centred at x = 500 + 56 + 44 + 44 = 644, clear of
        // an avatar at the bottom centre.
        0 -> w / 2f + seatRadiusPx + gapPx + cardHalfW to boxH - padPx - cardHalfH
        1 -> w - padPx - seatRadiusPx - gapPx - cardHalfW to boxH / 2f
        // The partner's card sits mirrored to the left of centre, 30 px below the top edge.
        2 -> w / 2f - seatRadiusPx - gapPx - cardHalfW to padPx + cardHalfH
        else -> padPx + seatRadiusPx + gapPx + cardHalfW to boxH / 2f
    }
}
