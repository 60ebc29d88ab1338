/*
 * Draws a fixed seating diagram in a full-width box 160dp high, then a one-line colour legend
 * beneath it. The partner sits at the top, one opponent at each side edge and you at the bottom.
 * SeatDot stacks a 30dp circle over its label, and the caller's modifier places that whole column
 * inside the box.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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

/**
 * Seat layout diagram (partner, opponents, you) followed by a colour legend.
 */
internal object SeatsFigureContent {
  @Composable
  public fun invoke() {
    Box(modifier =
    Modifier.fillMaxWidth().height(160.dp), contentAlignment =
    Alignment.Center) {
      // Partner and You use the same blue, so the legend's single "Blue" entry covers both.
      SeatDot(L("Partner","搭档"), Color(0.350f, 0.650f, 0.950f), Modifier.align(Alignment.TopCenter))
      // The negative offset moves the left opponent 12dp past the box's start edge; the next line
      // mirrors this with +12dp at the end edge.
      SeatDot(L("Opp.","对手"), Color(0.950f, 0.450f, 0.400f), Modifier.align(Alignment.CenterStart).offset(x = -(12).dp))
      SeatDot(L("Opp.","对手"), Color(0.950f, 0.450f, 0.400f), Modifier.align(Alignment.CenterEnd).offset(x = (12).dp))
      SeatDot(L("You","你"), Color(0.350f, 0.650f, 0.950f), Modifier.align(Alignment.BottomCenter))
    }
    // The caption is dimmer (alpha 0.65) than the seat labels (alpha 0.85).
    Text(text =
    L("Blue: your team · Red: opponents","蓝：你的队伍 · 红：对手"), color =
    DralenexTheme.cream.copy(alpha = 0.650f), fontSize = 12.sp, fontWeight =
    FontWeight.Medium)
  }
}

/** The seat figure shown under the seating text (InstructionsSeating). */
@Composable
internal fun SeatsFigure() = SeatsFigureContent.invoke()

/** One seat of the figure: a dot in the team colour with the seat's label under it. */
@Composable
internal fun SeatDot(label: String, color: Color, modifier: Modifier = Modifier) {
  // The parent's alignment is applied here, so the dot and its label move as one unit.
  Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.size(30.dp).background(color, CircleShape))
    Text(text = label, color = DralenexTheme.cream.copy(alpha = 0.850f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }
}
