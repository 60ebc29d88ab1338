package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.CardSorting
import com.dralenex.engine.GameMode
import com.dralenex.engine.HandSortMode
import com.dralenex.engine.DralenexCard
import com.dralenex.engine.PlayedCard

/**
 * Showback of all four opening hands. Visual offset 0=You,1=Right,2=Partner,3=Left.
 */
@Composable
fun OpeningHandsRecap(
    completedTricks: List<List<PlayedCard>>,
    dralenexPartnerIndex: Int?,
    localSeat: Int,
    mode: GameMode,
    modifier: Modifier = Modifier
) {
    // Rank order is fixed, so this recap and the corner layout sort hands the same way.
    val sortMode = HandSortMode.BY_RANK
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = L("Opening hands", "底牌"),
            color = DralenexTheme.themeAccent.copy(alpha = 0.85f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        for (visualOffset in 0 until 4) {
            // Offset counts seats on from the local one, modulo 4; for example local seat 3 at
            // offset 1 gives seat 0. This assumes seats 0..3 and a non-negative localSeat, since a
            // negative Kotlin remainder stays negative.
            val absSeat = (localSeat + visualOffset) % 4
            val label = when (visualOffset) {
                0 -> L("You", "你")
                1 -> L("Right", "右家")
                2 -> L("Partner", "搭档")
                else -> L("Left", "左家")
            }
            // The hand is rebuilt only from cards played in completed tricks, so cards not yet
            // played are missing from the recap.
            val handCards = completedTricks.flatten()
                .filter { it.playerIndex == absSeat }
                .map { it.card }
            // isOurs marks offsets 0 and 2, the local seat and partner, for accent colouring.
            HandRow(
                label = label,
                cards = CardSorting.sortForDisplay(handCards, sortMode),
                sittingOut = dralenexPartnerIndex != null && absSeat == dralenexPartnerIndex,
                isOurs = (visualOffset == 0) || (visualOffset == 2)
            )
        }
    }
}

/**
 * 4-corner layout of the opening hands. The left column holds the left
 * seat (top) and the local seat (bottom); the right column holds the
 * partner (top) and the right seat (bottom).
 *
 * Each block lays its cards out as a 3×2 grid (three cards on top,
 * three on the row below). Both side columns are capped at
 * `widthIn(max = 200.dp)`; the weighted centre slot between them is
 * filled by [centerContent], centred with `Alignment.Center`.
 */
@Composable
fun FourCornerOpeningHands(
    completedTricks: List<List<PlayedCard>>,
    openingHandsSnapshot: List<List<DralenexCard>>? = null,
    dralenexPartnerIndex: Int?,
    localSeat: Int,
    mode: GameMode?,
    modifier: Modifier = Modifier,
    /**
     * Optional per-seat label override, e.g. to show player names
     * instead of the generic "You / Partner / Left / Right". Pass
     * `null` (the default) to keep the generic labels.
     */
    nameForSeat: ((Int) -> String?)? = null,
    centerContent: @Composable () -> Unit
) {
    // Uses the same fixed rank order as OpeningHandsRecap.
    val sortMode = HandSortMode.BY_RANK
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left column: left seat above the local seat.
        Column(
            modifier = Modifier.widthIn(max = 200.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Same seat arithmetic as the stacked recap: with local seat 0, left is 3, partner is
            // 2 and right is 1.
            val leftSeat = (localSeat + 3) % 4
            CornerHandBlock(
                label = nameForSeat?.invoke(leftSeat) ?: L("Left", "左家"),
                cards = handFor(openingHandsSnapshot, completedTricks, sortMode, leftSeat),
                sittingOut = dralenexPartnerIndex != null && leftSeat == dralenexPartnerIndex,
                isOurs = false
            )
            // Local seat sits below the left seat in the left column; both get nameForSeat first
            // and fall back to generic labels.
            CornerHandBlock(
                label = nameForSeat?.invoke(localSeat) ?: L("You", "你"),
                cards = handFor(openingHandsSnapshot, completedTricks, sortMode, localSeat),
                sittingOut = dralenexPartnerIndex != null && localSeat == dralenexPartnerIndex,
                isOurs = true
            )
        }
        // Centre slot takes the remaining width and centres its content.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // The centre Box is weighted 1f, so this content gets whatever width the two capped
            // side columns leave.
            centerContent()
        }
        Column(
            modifier = Modifier.widthIn(max = 200.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Partner and right seats are offsets 2 and 1 from the local seat.
            val partnerSeat = (localSeat + 2) % 4
            val rightSeat = (localSeat + 1) % 4
            CornerHandBlock(
                label = nameForSeat?.invoke(partnerSeat) ?: L("Partner", "搭档"),
                cards = handFor(openingHandsSnapshot, completedTricks, sortMode, partnerSeat),
                sittingOut = dralenexPartnerIndex != null && partnerSeat == dralenexPartnerIndex,
                isOurs = true
            )
            CornerHandBlock(
                label = nameForSeat?.invoke(rightSeat) ?: L("Right", "右家"),
                cards = handFor(openingHandsSnapshot, completedTricks, sortMode, rightSeat),
                sittingOut = dralenexPartnerIndex != null && rightSeat == dralenexPartnerIndex,
                isOurs = false
            )
        }
    }
}

/**
 * Pull a seat's opening hand. Prefers `openingHandsSnapshot` and falls
 * back to a reconstruction from the completed tricks when no snapshot
 * (or an empty one) is present for the seat.
 */
private fun handFor(
    openingHandsSnapshot: List<List<DralenexCard>>?,
    completedTricks: List<List<PlayedCard>>,
    sortMode: HandSortMode,
    absSeat: Int
): List<DralenexCard> {
    // getOrNull lets a short snapshot fall back to the tricks instead of throwing. An empty
    // per-seat list is treated the same as a missing one.
    val snap = openingHandsSnapshot?.getOrNull(absSeat)
    val source = if (snap != null && snap.isNotEmpty()) {
        snap
    } else {
        completedTricks.flatten()
            .filter { it.playerIndex == absSeat }
            .map { it.card }
    }
    return CardSorting.sortForDisplay(source, sortMode)
}

/**
 * One seat's block: a one-line label, then a 3×2 grid of up to six cards, or a "Sat out" note when
 * there are no cards and the seat sat out.
 */
@Composable
private fun CornerHandBlock(
    label: String,
    cards: List<DralenexCard>,
    sittingOut: Boolean,
    isOurs: Boolean
) {
    Column(
        modifier = Modifier
            .background(
                color = DralenexTheme.feltGreen.copy(alpha = 0.35f),
                shape = RoundedCornerShape(10.dp)
            )
            // Faint accent stroke outlines each player's block.
            .border(
                width = 1.dp,
                color = DralenexTheme.themeAccent.copy(alpha = 0.22f),
                shape = RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = label,
            color = if (isOurs) DralenexTheme.themeAccent else DralenexTheme.cream.copy(alpha = 0.75f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        // Cards take precedence over sittingOut here, so "Sat out" shows only for an empty hand.
        // An empty hand that is not sitting out shows the label alone.
        if (cards.isNotEmpty()) {
            // Three-cards-per-row grid. Pad with nulls so every block
            // renders exactly 6 slots (2 rows × 3 cols) even when the
            // hand has fewer than 6 cards.
            val padded: List<com.dralenex.engine.DralenexCard?> =
                cards.take(6) + List(maxOf(0, 6 - cards.size)) { null }
            // take(6) drops any card after the sixth, so longer hands are cut off in this grid.
            for (rowIdx in 0 until 2) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until 3) {
                        // Slot index is row-major; row 1, column 2 is slot 5. padded always holds
                        // six entries, so getOrNull never misses here.
                        val card = padded.getOrNull(rowIdx * 3 + col)
                        if (card != null) {
                            CardView(card, width = 30, height = 42)
                        } else {
                            // Blank slot: a near-zero-area filler in
                            // place of a missing card.
                            Box(
                                modifier = Modifier.padding(0.dp),
                                contentAlignment = Alignment.TopStart
                            ) { Text(" ", fontSize = 1.sp) }
                        }
                    }
                }
            }
        } else if (sittingOut) {
            Text(
                text = L("Sat out", "未参与"),
                color = DralenexTheme.cream.copy(alpha = 0.45f),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Single row of the horizontal stack: the seat label followed by its
 * cards, or a "Sat out" note.
 */
@Composable
private fun HandRow(
    label: String,
    cards: List<DralenexCard>,
    sittingOut: Boolean,
    isOurs: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(end = 4.dp),
            color = if (isOurs) DralenexTheme.themeAccent else DralenexTheme.cream.copy(alpha = 0.7f),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Unlike CornerHandBlock, sittingOut wins here, and any cards for that seat are hidden.
        if (sittingOut) {
            Text(
                text = L("Sat out", "未参与"),
                color = DralenexTheme.cream.copy(alpha = 0.4f),
                fontSize = 11.sp
            )
        } else {
            // Cards are laid out in one unwrapped row, with no cap on how many are shown.
            for (c in cards) CardView(c, width = 26, height = 38)
        }
    }
}
