/*
 * Builds a Compose lab screen where the user taps up to six cards from the full deck, picks a game
 * mode and sees whether SolidSuitMustWin.isMustWin judges the hand a must-win. The screen keeps
 * only two pieces of state, the selected card ids and the mode. On every recomposition it rebuilds
 * the hand from those ids through an id-to-card map. The stateless helpers ModeChips,
 * LabGridCardSlot and ResultPanel receive current values and callbacks from the screen. Every
 * visible string passes through the local L extension, with the English text as receiver and the
 * Chinese text as argument.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.game.CardView
import com.dralenex.engine.GameMode
import com.dralenex.engine.DralenexCard
import com.dralenex.engine.SolidSuitMustWin
import com.dralenex.engine.Suit

/** Must-win laboratory: pick six cards, mode, see solid-suit [SolidSuitMustWin] result. */
@Composable
fun MustWinLabScreen(onDismiss: () -> Unit) {
  // Holds card ids in tap order, not card objects; builtHand and the id line in the result panel
  // follow this order, and add, remove and clear all trigger recomposition.
  val selection = remember { mutableStateListOf<String>() }
  // Starts as GameMode.High; because mustWin is recomputed on each composition, switching mode
  // re-evaluates the same six cards immediately.
  var mode by remember { mutableStateOf<GameMode>(GameMode.High) }

  // Computed once per screen lifetime and ordered by suit, then rank, so the grid layout does not
  // shift as cards are selected.
  val deckSorted = remember {
    DralenexCard.fullDeck().sortedWith(compareBy<DralenexCard>({ it.suit }, { it.rank }))
  }
  // Resolves stored ids back to cards; associateBy keeps the last card for any repeated id.
  val deckById = remember { DralenexCard.fullDeck().associateBy { it.id } }
  // Not remembered, so it is rebuilt on every recomposition; mapNotNull drops any id with no entry
  // in deckById, so it can be shorter than selection.
  val builtHand = selection.mapNotNull { deckById[it] }
  // Null means "not evaluable yet": with five cards selected this is null, and with six it is the
  // true or false result of isMustWin for the current mode.
  val mustWin: Boolean? =
      if (builtHand.size == 6) SolidSuitMustWin.isMustWin(builtHand, mode) else null

  Box(
      modifier = Modifier.fillMaxSize().background(DralenexTheme.feltDark),
      contentAlignment = Alignment.TopStart,
  ) {
    Column(
        modifier =
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
            "Must-win lab".L("必赢验算"),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = DralenexTheme.themeAccent,
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier =
                Modifier.size(32.dp)
                    .background(DralenexTheme.feltGreen.copy(alpha = 0.5f), CircleShape)
                    .clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
          Text("\u2715", fontSize = 14.sp, color = DralenexTheme.cream.copy(alpha = 0.7f))
        }
      }
      Text(
          "Tap any six cards below; selected cards show a bright gold frame and glow. Then choose a mode."
              .L("在下方牌墙中点选 6 张牌；已选牌有高亮金框与光晕。然后选择模式。"),
          fontSize = 13.sp,
          color = DralenexTheme.cream.copy(alpha = 0.85f),
      )
      Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        val nSel = selection.size
        Text(
            "$nSel of 6 cards selected".L("已选 $nSel / 6 张"),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = DralenexTheme.themeAccent,
            modifier = Modifier.weight(1f),
        )
        // The clear link appears only when at least one card is selected; clearing also resets
        // mustWin to null through the recomposition.
        if (nSel > 0) {
          Text(
              "Clear selection".L("清空选择"),
              fontSize = 12.sp,
              fontWeight = FontWeight.SemiBold,
              color = DralenexTheme.cream.copy(alpha = 0.9f),
              modifier =
                  Modifier.clickable {
                    selection.clear()
                  },
          )
        }
      }

      // The lambda writes the chosen mode back into the screen's mode state.
      ModeChips(mode) { mode = it }

      Text(
          "Deck (24) — 12 per row".L("全牌（24 张，每行 12 张）"),
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
          color = DralenexTheme.themeAccent,
      )
      Column(
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.Start,
      ) {
        // Splits the sorted deck into rows of twelve; a final row is shorter when the deck size is
        // not a multiple of twelve, and weight(1f) on each slot makes the cards in a row share its
        // width equally.
        for (row in deckSorted.chunked(12)) {
          Row(
              horizontalArrangement = Arrangement.spacedBy(3.dp),
              verticalAlignment = Alignment.Top,
          ) {
            for (card in row) {
              // The tap toggles the card: a selected id is removed by index, and an unselected one
              // is added only while fewer than six are held. For example, at six selected, tapping
              // a new card does nothing, while tapping a selected card drops the count to five and
              // hides the verdict.
              LabGridCardSlot(
                  card = card,
                  isSelected = card.id in selection,
                  modifier = Modifier.weight(1f),
                  onTap = {
                    val idx = selection.indexOf(card.id)
                    if (idx >= 0) {
                      selection.removeAt(idx)
                    } else if (selection.size < 6) {
                      selection.add(card.id)
                    }
                  },
              )
            }
          }
        }
      }

      // Receives selection.size rather than builtHand.size; the two match whenever every stored id
      // resolves in deckById.
      ResultPanel(
          selectionCount = selection.size,
          mustWin = mustWin,
          hand = builtHand,
      )
    }
  }
}

/**
 * Draws one tappable chip per mode; the chip equal to selected gets the accent fill, dark bold
 * text and reports taps through onSelect.
 */
@Composable
private fun ModeChips(selected: GameMode, onSelect: (GameMode) -> Unit) {
  // The chip order is High, then Low, then one JackOf chip per Suit entry in declaration order,
  // each labelled with the localized prefix followed by the suit symbol.
  val items =
      listOf("High".L("大") to GameMode.High, "Low".L("小") to GameMode.Low) +
          Suit.entries.map { s -> ("Jack of".L("J") + " " + s.symbol) to GameMode.JackOf(s) }

  Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
  ) {
    for ((label, m) in items) {
      val isSel = m == selected
      Box(
          modifier =
              Modifier.background(
                      if (isSel) DralenexTheme.themeAccent else DralenexTheme.feltGreen.copy(alpha = 0.4f),
                      RoundedCornerShape(8.dp),
                  )
                  .clickable { onSelect(m) }
                  .padding(horizontal = 10.dp, vertical = 6.dp),
      ) {
        Text(
            label,
            fontSize = 12.sp,
            fontWeight = if (isSel) FontWeight.Bold else FontWeight.SemiBold,
            color = if (isSel) DralenexTheme.feltDark else DralenexTheme.cream,
        )
      }
    }
  }
}

/**
 * Wraps a fixed-size CardView in a tappable box that adds a tinted, bordered frame while the card
 * is selected.
 */
@Composable
private fun LabGridCardSlot(
    card: DralenexCard,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
  // Padding comes before clickable, so the outer 2dp margin is not part of the tap target, and the
  // selection frame is drawn inside it.
  Box(
      modifier =
          modifier
              .padding(2.dp)
              .clickable { onTap() }
              .then(
                  if (isSelected) {
                    Modifier
                        .background(DralenexTheme.themeAccent.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                        .border(2.5.dp, DralenexTheme.themeAccent, RoundedCornerShape(10.dp))
                        .padding(2.dp)
                  } else {
                    Modifier
                  }),
      contentAlignment = Alignment.Center,
  ) {
    CardView(
        card = card,
        width = 38,
        height = 56,
    )
  }
}

/**
 * Shows a prompt until six cards are chosen, then the verdict plus the hand's ids in tap order.
 */
@Composable
private fun ResultPanel(selectionCount: Int, mustWin: Boolean?, hand: List<DralenexCard>) {
  Column(
      modifier =
          Modifier.fillMaxWidth()
              .background(DralenexTheme.feltDark.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
              .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
              .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
  ) {
    Text("Result".L("结果"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = DralenexTheme.themeAccent)

    // If the count is six but mustWin is null, as when some id failed to resolve, no branch
    // matches and only the heading is shown.
    if (selectionCount < 6) {
      Text(
          "Select all 6 cards to see the result.".L("请选满 6 张牌后查看结果。"),
          fontSize = 13.sp,
          color = DralenexTheme.cream.copy(alpha = 0.75f),
      )
    } else if (mustWin == true) {
      Column(
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start,
      ) {
        Text(
            "Must win (solid suit)".L("必赢（固花模型）"),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color(red = 0.30f, green = 0.78f, blue = 0.55f, alpha = 1f),
        )
        // Lists the ids separated by single spaces in selection order, so the user can see which
        // hand was tested.
        Text(
            text = hand.joinToString(" ") { it.id },
            fontSize = 11.sp,
            color = DralenexTheme.cream.copy(alpha = 0.7f),
        )
      }
    } else if (mustWin == false) {
      Column(
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start,
      ) {
        Text(
            "Not a must-win (under solid suit model)".L("非必赢（固花模型）"),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = DralenexTheme.cream.copy(alpha = 0.9f),
        )
        // This repeats the id line for the negative verdict, so both outcomes show the tested
        // hand.
        Text(
            text = hand.joinToString(" ") { it.id },
            fontSize = 11.sp,
            color = DralenexTheme.cream.copy(alpha = 0.7f),
        )
      }
    }
  }
}

/** The receiver is the English text; [zh] the Chinese one. */
@Composable
private fun String.L(zh: String): String = L(this, zh)
