package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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

// Draws one maker's stat cell: the name and the success and failure scores
// in a small bordered row.
@Composable
private fun MakerStatCell(name: String, success: Int, failure: Int) {
    // Background and border come before padding, so both cover the padded area; putting padding
    // first would shrink them to the text bounds.
    Row(
        modifier = Modifier
            .background(DralenexTheme.feltGreen.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line only, so a long name is cut off instead of making the cell taller.
        Text(
            text = name,
            color = DralenexTheme.themeAccent.copy(alpha = 0.92f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        Text("--", color = DralenexTheme.cream.copy(alpha = 0.38f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // The signs are literal text, not taken from the values: success 3 and failure 2 show as
        // +3 / -2.
        Text("+$success", color = DralenexTheme.scoreWinGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text("/", color = DralenexTheme.cream.copy(alpha = 0.45f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text("-$failure", color = DralenexTheme.scoreLossRed, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
