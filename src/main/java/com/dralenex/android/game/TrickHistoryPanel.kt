/*
 * Shows a round launcher button and a modal overlay that lists the hand's completed tricks as a
 * grid, with the newest trick first. TrickHistoryPanel stacks a title row, a row of seat headers
 * and a fixed-height scroll area. ScrollArea emits one TrickRow per trick, and each row lays out
 * four TrickCells. Both the headers and the rows map column col to seat (localSeat + col) % 4, so
 * every label sits over its seat's cards, with the local seat always in column 0. The caller
 * decides when the panel is shown, and both the backdrop and the close button report through
 * onDismiss.
 */
package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.DralenexCard
import com.dralenex.engine.PlayedCard

/// On-demand overlay listing the tricks played so far this hand in a
/// fixed four-column grid so every seat's card sits in the same column
/// throughout the hand.

// MARK: - Launcher button (clock in a dark circle).

@Composable
fun TrickHistoryLauncherButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole 48dp circle is the tap target for onClick.
    Box(
        modifier = modifier
            .size(48.dp)
            .background(DralenexTheme.feltDark.copy(alpha = 0.6f), CircleShape)
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = "\uD83D\uDD58", fontSize = 22.sp)
    }
}

// MARK: - Panel

private const val CELL_WIDTH = 50
/**
 * These sizes are in dp and are shared by the headers, cells and scroll height. CELL_WIDTH sizes
 * both the header labels and the cells, so the columns line up.
 */
private const val CELL_HEIGHT = 72
private const val TRICK_NUMBER_COL_WIDTH = 36
private const val ROW_SPACING = 5
private const val VISIBLE_ROWS = 3

@Composable
fun TrickHistoryPanel(
    completedTricks: List<List<PlayedCard>>,
    trickWinners: List<Int>,
    localSeat: Int,
    onDismiss: () -> Unit,
) {
    // Dim backdrop that dismisses on tap.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .clickable(enabled = false, onClick = {})
                .background(DralenexTheme.feltDark.copy(alpha = 0.95f), RoundedCornerShape(18.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title comes first, then the seat labels, then the scrolling trick rows below
            // them.
            HeaderRow(onDismiss)
            ColumnHeaders(localSeat)
            ScrollArea(completedTricks, trickWinners, localSeat)
        }
    }
}

@Composable
private fun HeaderRow(onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "\uD83D\uDD58", fontSize = 18.sp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the title take the leftover width, which pushes the close button to the
        // right edge.
        Text(
            text = L("Trick History", "出牌记录"),
            color = DralenexTheme.cream,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(DralenexTheme.feltGreen.copy(alpha = 0.5f), CircleShape)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "✕", color = DralenexTheme.cream.copy(alpha = 0.7f), fontSize = 14.sp)
        }
    }
}

@Composable
private fun seatLabelShortL(playerIndex: Int, localSeat: Int): String {
    // Adding 4 keeps the left side of % non-negative, because Kotlin's % can return a negative
    // value. For example, playerIndex 1 with localSeat 3 gives (1 - 3 + 4) % 4 = 2, which is
    // Partner. Any value other than 0, 1 or 2 falls to Left.
    val relative = (playerIndex - localSeat + 4) % 4
    return when (relative) {
        0 -> L("You", "你")
        1 -> L("Right", "右家")
        2 -> L("Partner", "搭档")
        else -> L("Left", "左家")
    }
}

@Composable
private fun ColumnHeaders(localSeat: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This blank space is as wide as the trick-number column, so each label sits above its
        // card column.
        Spacer(Modifier.width(TRICK_NUMBER_COL_WIDTH.dp))
        for (col in 0 until 4) {
            // For example, with localSeat 2 the columns show seats 2, 3, 0 and 1 in that order.
            val absSeat = (localSeat + col) % 4
            // Columns 0 and 2 hold the local seat and its partner, and they get the accent colour
            // here and the tint in TrickCell.
            val isOurs = col == 0 || col == 2
            Text(
                text = seatLabelShortL(absSeat, localSeat),
                color = if (isOurs) DralenexTheme.themeAccent else DralenexTheme.cream.copy(alpha = 0.65f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(CELL_WIDTH.dp),
            )
        }
    }
    Spacer(Modifier.size(6.dp))
}

@Composable
private fun ScrollArea(
    completedTricks: List<List<PlayedCard>>,
    trickWinners: List<Int>,
    localSeat: Int,
) {
    // Tall enough for VISIBLE_ROWS rows and the gaps between them.
    val scrollAreaHeight = CELL_HEIGHT * VISIBLE_ROWS + ROW_SPACING * (VISIBLE_ROWS - 1)
    val scroll = rememberScrollState()

    // The height works out to 72 * 3 + 5 * 2 = 226dp, so three rows fit and any more scroll.
    Box(
        modifier = Modifier.size(268.dp, scrollAreaHeight.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no tricks, a centred message is shown instead of an empty scroller.
        if (completedTricks.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = L("No cards played yet.", "本局还未出牌。"),
                    color = DralenexTheme.cream.copy(alpha = 0.55f),
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(ROW_SPACING.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Most recent trick at top.
                for ((idx, trick) in completedTricks.withIndex().reversed()) {
                    // idx is the original chronological index, so three tricks are listed top to
                    // bottom as #3, #2, #1. If trickWinners is shorter than the trick list, the
                    // winner becomes -1, which matches no seat, so no cell is highlighted.
                    val winner = trickWinners.getOrNull(idx) ?: -1
                    TrickRow(trickNumber = idx + 1, trick = trick, winner = winner, localSeat = localSeat)
                }
            }
        }
    }
}

@Composable
private fun TrickRow(
    trickNumber: Int,
    trick: List<PlayedCard>,
    winner: Int,
    localSeat: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "#$trickNumber",
            color = DralenexTheme.cream.copy(alpha = 0.65f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(TRICK_NUMBER_COL_WIDTH.dp),
        )
        for (col in 0 until 4) {
            val absSeat = (localSeat + col) % 4
            // Cards are matched by playerIndex, not by their position in the trick, so the order
            // of play does not affect the columns. A seat with no card gets null and shows a dash.
            // If a seat appears twice, the first match is used.
            val played = trick.firstOrNull { it.playerIndex == absSeat }
            val isOurColumn = col == 0 || col == 2
            // A cell is marked as the winner only when that seat actually has a card in this
            // trick.
            val isWinner = played != null && winner == absSeat
            TrickCell(played?.card, isOurColumn, isWinner)
        }
    }
}

@Composable
private fun TrickCell(card: DralenexCard?, isOurColumn: Boolean, isWinner: Boolean) {
    // The partnership columns get a 10% accent tint, and the other columns stay transparent.
    val tint = if (isOurColumn) DralenexTheme.themeAccent.copy(alpha = 0.10f) else Color.Transparent
    Box(
        modifier = Modifier
            .size(CELL_WIDTH.dp, CELL_HEIGHT.dp)
            .background(tint, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (card == null) {
            Text(text = "—", color = DralenexTheme.cream.copy(alpha = 0.35f), fontSize = 12.sp)
        } else {
            // The winning card is shown through CardView's isSelected flag. It is drawn at 40 by
            // 58 inside the 50 by 72 cell.
            CardView(card, isSelected = isWinner, width = 40, height = 58)
        }
    }
}
