/*
 * Builds a full-screen stats view. The match list and summary are read from MatchHistoryStore into
 * remembered state, a win-rate percentage and a streak label are derived from the summary, and
 * achievements are computed from the records plus a flame count. Everything is laid out in one
 * scrolling LazyColumn. BadgeCard, StatCard and MatchRow each draw a single list entry, Tag styles
 * small labels under a match, and relativeTime turns a match's end time into a short age string.
 * onDismiss is called only from the round close button.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.profile.Achievement
import com.dralenex.android.profile.Achievements
import com.dralenex.android.profile.MatchHistoryStore
import com.dralenex.android.profile.MatchRecord
import java.util.concurrent.TimeUnit

/**
 * Profile & stats: a hero card (win rate + streak), the achievements badge wall,
 * and the persisted match history.
 */
@Composable
fun StatsScreen(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps the list across recompositions instead of reading the store again on each
    // one.
    var records by remember { mutableStateOf(MatchHistoryStore.all(ctx)) }
    // The summary comes from a separate store call, so the hero numbers and the list are two
    // independent reads.
    var summary by remember { mutableStateOf(MatchHistoryStore.summary(ctx)) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DralenexTheme.feltDark),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title takes weight 1f, which pushes the close button to the right edge.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = L("Your Stats", "你的统计"),
                    color = DralenexTheme.themeAccent,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // A 36 dp round tap target; clicking it runs onDismiss.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(DralenexTheme.feltGreen.copy(alpha = 0.5f), CircleShape)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✕", color = DralenexTheme.cream.copy(alpha = 0.8f), fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(16.dp))

            // Multiplying by 100 and then calling toInt truncates, so a winRate of 0.666 gives 66,
            // not 67.
            val winPct = (summary.winRate * 100).toInt()
            // The sign of currentStreak picks the label: positive values get a flame, negative
            // values are negated and get a snowflake (for example, -3 becomes "3❄️"), and zero
            // shows a dash.
            val streakText = when {
                summary.currentStreak > 0 -> "${summary.currentStreak}🔥"
                summary.currentStreak < 0 -> "${-summary.currentStreak}❄️"
                else -> "—"
            }

            // Achievements are rebuilt from the remembered records and a flame count read from the
            // store. unlocked counts how many entries in that list are marked unlocked, for the
            // header below.
            val achievements = Achievements.all(records, MatchHistoryStore.flameCount(ctx))
            val unlocked = achievements.count { it.unlocked }
            // Win-rate card, streak card, then the achievements badge wall,
            // then the match history.
            LazyColumn(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    // Both hero cards pass an empty title, so only the large value line carries
                    // text.
                    StatCard(title = "", value = "$winPct%", modifier = Modifier.fillMaxWidth())
                }
                item {
                    StatCard(title = "", value = streakText, modifier = Modifier.fillMaxWidth())
                }
                item {
                    // Shows unlocked over total; for example, 4 unlocked out of 9 achievements
                    // gives "4/9".
                    Text(
                        text = "$unlocked/${achievements.size}",
                    )
                }
                // chunked(2) pairs badges into rows. With five achievements the rows hold 2, 2 and
                // 1, and the lone last badge takes the full row width through its weight. The
                // IntrinsicSize.Min height gives both tiles in a row the height of the taller one.
                items(achievements.chunked(2)) { row ->
                    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { b -> BadgeCard(b, Modifier.weight(1f)) }
                    }
                }
                // An empty history shows a single placeholder line instead of the heading and the
                // rows.
                if (records.isEmpty()) {
                    item {
                        Text(
                            text = L("No matches yet", "暂无比赛记录"),
                            color = DralenexTheme.cream.copy(alpha = 0.6f),
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    item {
                        Text(
                            text = L("Recent matches", "最近比赛"),
                            color = DralenexTheme.cream,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Rows appear in the order MatchHistoryStore.all returned them; nothing here
                    // sorts them.
                    items(records) { r -> MatchRow(r) }
                }
            }
        }
    }
}

/**
 * Draws one achievement tile whose look depends on unlocked. When on, it gets a stronger accent
 * fill and border, a full-opacity icon, a check mark and a brighter title; otherwise it shows
 * faded versions. Progress is shown both as a bar and as a count.
 */
@Composable
private fun BadgeCard(badge: Achievement, modifier: Modifier = Modifier) {
    val on = badge.unlocked
    // fillMaxHeight has a bounded height to fill only because the parent row is sized with
    // IntrinsicSize.Min, which is how sibling tiles end up equal in height.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(
                (if (on) DralenexTheme.themeAccent else DralenexTheme.feltDark).copy(alpha = if (on) 0.14f else 0.4f),
                RoundedCornerShape(14.dp),
            )
            .border(1.dp, (if (on) DralenexTheme.themeAccent else DralenexTheme.cream).copy(alpha = if (on) 0.5f else 0.12f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(badge.icon, fontSize = 22.sp, modifier = Modifier.alpha(if (on) 1f else 0.4f))
            // The spacer pushes the check mark to the right edge.
            Spacer(Modifier.weight(1f))
            if (on) Text("✓", color = DralenexTheme.scoreWinGreen, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
        Text(
            text = L(badge.titleEn, badge.titleZh),
            color = if (on) DralenexTheme.cream else DralenexTheme.cream.copy(alpha = 0.55f),
            fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        )
        // minLines = 2 keeps the tiles in a row aligned even when one detail fits on a single
        // line.
        Text(
            text = L(badge.detailEn, badge.detailZh),
            color = DralenexTheme.cream.copy(alpha = 0.55f),
            fontSize = 10.sp, maxLines = 2, minLines = 2,
        )
        // The track is a faint 5 dp strip, and the inner box fills badge.fraction of its width, so
        // a fraction of 0.5 fills half.
        Box(
            modifier = Modifier.fillMaxWidth().height(5.dp)
                .background(DralenexTheme.cream.copy(alpha = 0.12f), RoundedCornerShape(3.dp)),
        ) {
            Box(
                modifier = Modifier.fillMaxHeight().fillMaxWidth(badge.fraction)
                    .background(DralenexTheme.themeAccent.copy(alpha = if (on) 1f else 0.7f), RoundedCornerShape(3.dp)),
            )
        }
        // Progress is capped at goal for display, so a progress of 12 against a goal of 10 reads
        // "10/10".
        Text(
            text = "${badge.progress.coerceAtMost(badge.goal)}/${badge.goal}",
            color = DralenexTheme.cream.copy(alpha = 0.5f),
            fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A centred card with a large accent value above a small caption.
 */
@Composable
private fun StatCard(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = DralenexTheme.themeAccent, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(
            title,
            color = DralenexTheme.cream.copy(alpha = 0.7f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one history row: the result label on the left, then the score, and on the right the age of
 * the match above its mode tags.
 */
@Composable
private fun MatchRow(r: MatchRecord) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DralenexTheme.feltDark.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 44 dp width keeps the score lined up whether the label is WIN or LOSS.
        Text(
            text = if (r.won) L("WIN", "胜") else L("LOSS", "负"),
            color = if (r.won) DralenexTheme.scoreWinGreen else DralenexTheme.scoreLossRed,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.width(44.dp),
        )
        // Shows the player's own score first, then the opponent's.
        Text(
            text = "${r.myScore} – ${r.oppScore}",
            color = DralenexTheme.cream,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // The weighted spacer pushes the time and tags to the right edge.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(
                text = relativeTime(r.endedAt),
                color = DralenexTheme.cream.copy(alpha = 0.6f),
                fontSize = 10.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The Dralenex-only tag is optional, but the Online or Solo tag always appears.
                if (r.dralenexOnly) Tag(L("Dralenex only", "仅 Dralenex"))
                Tag(if (r.online) L("Online", "在线") else L("Solo", "单人"))
            }
        }
    }
}

@Composable
private fun Tag(text: String) {
    // Draws a small rounded pill with a faint accent fill behind accent text.
    Text(
        text = text,
        color = DralenexTheme.themeAccent.copy(alpha = 0.85f),
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(DralenexTheme.themeAccent.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/**
 * Converts an epoch-millisecond time into a compact age measured against the device clock, using
 * the largest unit that fits.
 */
private fun relativeTime(epochMs: Long): String {
    val now = System.currentTimeMillis()
    val diff = now - epochMs
    // TimeUnit conversions truncate, so each unit is a whole count rounded down.
    val min = TimeUnit.MILLISECONDS.toMinutes(diff)
    val hr = TimeUnit.MILLISECONDS.toHours(diff)
    val day = TimeUnit.MILLISECONDS.toDays(diff)
    // The branches are checked in order. For example, 90 minutes gives min 90 and hr 1, so the
    // result is "1h", and 10 days gives "1w". A time in the future makes diff negative, so min is
    // below 1 and the result is "now".
    return when {
        min < 1 -> "now"
        min < 60 -> "${min}m"
        hr < 24 -> "${hr}h"
        day < 7 -> "${day}d"
        else -> "${day / 7}w"
    }
}
