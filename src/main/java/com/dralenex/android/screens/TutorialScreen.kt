/*
 * Runs a seven-step tutorial as one full-screen composable and closes it through the caller's
 * onDismiss callback. TutorialScreen owns the only mutable state, the current step index, and lays
 * out three bands: progress dots, the animated step card and the Back/Next row. StepContent maps a
 * step index to a StepCard with text from L and an optional demo. The small composables below it
 * (TrickCard, ModeChip, NavButton) only draw; none of them reads or changes the step. Both the
 * close button and the Next button on the last step end the tutorial by calling onDismiss.
 */
package com.dralenex.android.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.game.CardView
import com.dralenex.engine.DralenexCard
import com.dralenex.engine.Rank
import com.dralenex.engine.Suit

/**
 * Full-screen walkthrough for a new player. Every step has English + Chinese copy
 * and, for some steps, a small inline demo built from the game components
 * (cards, mode chips).
 */
@Composable
fun TutorialScreen(onDismiss: () -> Unit) {
    // The step index runs from 0 to totalSteps - 1. remember keeps it across recompositions. Only
    // the Back and Next handlers below change it.
    var step by remember { mutableIntStateOf(0) }
    // This count drives both the number of progress dots and the last-step check. StepContent has
    // five numbered branches plus else, so a seventh step would also fall into else.
    val totalSteps = 7

    // Demo hand: A♠ K♠ A♥ T♥ Q♣ 9♦
    val hand = remember {
        // Kept in remember so the same six-card list is reused on every recomposition. Only step 1
        // draws it.
        listOf(
            DralenexCard(Suit.SPADES, Rank.ACE),
            DralenexCard(Suit.SPADES, Rank.KING),
            DralenexCard(Suit.HEARTS, Rank.ACE),
            DralenexCard(Suit.HEARTS, Rank.TEN),
            DralenexCard(Suit.CLUBS, Rank.QUEEN),
            DralenexCard(Suit.DIAMONDS, Rank.NINE),
        )
    }

    // The close button comes before the Column, so the Column is drawn on top of it. Its 20dp
    // outer padding is applied before size and clickable, so only the 36dp circle responds to
    // taps.
    Box(modifier = Modifier.fillMaxSize().background(DralenexTheme.feltDark)) {
        // Close button, top-right
        Box(
            modifier = Modifier.align(Alignment.TopEnd).padding(20.dp)
                .size(36.dp).background(DralenexTheme.feltGreen.copy(alpha = 0.5f), CircleShape)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = DralenexTheme.cream.copy(alpha = 0.8f), fontSize = 16.sp)
        }

        // With SpaceBetween, the dots sit at the top, the step card in the middle and the nav row
        // at the bottom, whatever height the card has.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // Progress dots
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Dots up to and including the current step are lit. For example, at step 2 dots
                // 0, 1 and 2 use the accent colour and dots 3 to 6 stay dim, so 3 of 7 are lit.
                repeat(totalSteps) { i ->
                    Box(
                        modifier = Modifier.size(7.dp)
                            .background(
                                if (i <= step) DralenexTheme.themeAccent else DralenexTheme.cream.copy(alpha = 0.25f),
                                CircleShape,
                            )
                    )
                }
            }

            // The transition comes from TutorialTransitionSpec, which is given the AnimatedContent
            // transition scope.
            AnimatedContent(
                targetState = step,
                transitionSpec = { TutorialTransitionSpec(this) },
                label = "tutorialStep"
            ) { s ->
                Box(contentAlignment = Alignment.Center) {
                    // Renders from s, the state AnimatedContent passes in, not from step. During a
                    // transition the outgoing card keeps showing its own step while the new one
                    // comes in.
                    StepContent(s, hand)
                }
            }

            // Nav
            Row(
                modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // There is no Back on the first step. With it gone, the Next button's weight of 1
                // fills the whole row; when both buttons show, each takes half.
                if (step > 0) {
                    NavButton(L("Back", "返回"), false, Modifier.weight(1f)) { step -= 1 }
                }
                // Only picks the label. The click handler re-checks step itself, comparing
                // whatever step is current when the click happens.
                val isLast = step == totalSteps - 1
                NavButton(
                    label = if (isLast) L("Let's Play", "开始游戏") else L("Next", "下一步"),
                    filled = true,
                    modifier = Modifier.weight(1f),
                ) {
                    // On the last step (6), Next becomes "Let's Play" and calls onDismiss instead
                    // of moving on, so step never goes past totalSteps - 1.
                    if (step == totalSteps - 1) onDismiss() else step += 1
                }
            }
        }
    }
}

// ── Per-step content ────────────────────────────────────────

@Composable
private fun StepContent(step: Int, hand: List<DralenexCard>) {
    // Steps 0 to 5 have their own branches. Any other value, including the last step 6, shows the
    // closing card.
    when (step) {
        0 -> StepCard(
            "🃏", L("Welcome to Dralenex!", "欢迎来到 Dralenex！"),
            L("Dralenex is a 2-versus-2 trick-taking game. You and your partner sit across from each other. Each round has 6 tricks — win enough to make your bid. First team to the target score wins.",
              "Dralenex 是 2 对 2 的吃墩游戏。你和搭档面对面坐。每局有 6 墩——赢够墩数完成叫牌。先到目标分的队伍获胜。")
        )
        1 -> StepCard(
            "🖐️", L("Your Hand", "你的手牌"),
            L("You're dealt 6 cards from a 24-card deck (9, 10, J, Q, K, A in each suit). Strong cards like Aces and Kings win tricks.",
              "你从 24 张牌（每花色 9、10、J、Q、K、A）中得到 6 张。A、K 等大牌能赢墩。")
        ) {
            // Each card is drawn at 40×58 through CardView, the same size TrickCard uses.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                hand.forEach { CardView(it, true, width = 40, height = 58) }
            }
        }
        2 -> StepCard(
            "🗣️", L("Bidding", "叫牌"),
            L("Each player bids the number of tricks their team will win, or passes. Higher bids beat lower ones. With two Aces, a bid of 3 is reasonable.",
              "每位玩家叫出己方将赢的墩数，或选择过牌。高叫压低叫。手握两张 A，叫 3 比较合理。"),
            visual = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each Triple holds a seat name, a bid (null means a pass) and whether that
                    // bid is currently winning. The "won" row gets the accent tint both on its
                    // background and on its value.
                    listOf(
                        Triple("You", 3, true),
                        Triple("East", 2, false),
                        Triple("North", null, false),
                    ).forEach { (name, value, won) ->
                        Row(
                            modifier = Modifier.width(260.dp)
                                .background(if (won) DralenexTheme.themeAccent.copy(alpha = 0.15f) else DralenexTheme.feltDark.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(name, color = DralenexTheme.cream, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // A null bid prints the Pass label instead of a number, so North shows
                            // the localized "Pass".
                            Text(
                                value?.toString() ?: L("Pass", "过牌"),
                                color = if (won) DralenexTheme.themeAccent else DralenexTheme.cream.copy(alpha = 0.5f),
                                fontSize = 12.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        )
        3 -> StepCard(
            "🎯", L("Pick a Mode", "选择模式"),
            L("Win the bid and you choose the mode: High (Aces strongest), Low (9s strongest), or Jack-of-a-suit (that Jack is the top trump). High suits a hand full of Aces.",
              "赢得叫牌后由你选模式：高（A 最大）、低（9 最大）或某花色的 J（该 J 为最大王牌）。满手 A 适合选「高」。"),
            visual = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the first chip, High, is highlighted, which matches the body text's
                    // advice for a hand full of Aces.
                    ModeChip(L("High", "高"), true)
                    ModeChip(L("Low", "低"), false)
                    // The suit symbol and "J" are fixed text; only the word "Trump" goes through
                    // L.
                    ModeChip("♦ J ${L("Trump", "王牌")}", false)
                }
            }
        )
        4 -> StepCard(
            "⚔️", L("Playing Tricks", "出牌"),
            L("Follow the led suit if you can. The strongest card wins the trick and leads the next one. Your ♠A is the highest card — it wins.",
              "有领出花色就得跟。最大的牌赢墩并领下一墩。你的 ♠A 最大——赢墩。"),
            visual = {
                // A small trick led with A♠, which wins
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The winner is set by this boolean, not worked out from the ranks. Only the
                    // ace is flagged, so only it gets the border and the label.
                    TrickCard(DralenexCard(Suit.SPADES, Rank.ACE), true)
                    TrickCard(DralenexCard(Suit.SPADES, Rank.KING), false)
                    TrickCard(DralenexCard(Suit.SPADES, Rank.NINE), false)
                    TrickCard(DralenexCard(Suit.SPADES, Rank.TEN), false)
                }
            }
        )
        // The ×2 line is a fixed caption. No score is calculated here.
        5 -> StepCard(
            "🔥", L("Going for Dralenex", "冲 Dralenex"),
            L("Feeling bold? Bid Dralenex to claim ALL 6 tricks for double the points. Your partner sits out and you swap one card with them first. Miss it and you lose big — risky but glorious.",
              "够大胆吗？叫 Dralenex 包揽全部 6 墩，分数翻倍。你的搭档不参与，你先与其换一张牌。失败损失惨重——高风险高回报。"),
            visual = {
                Text(
                    L("6 of 6 tricks = ×2", "6 墩全拿 = ×2"),
                    color = DralenexTheme.themeAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        )
        else -> StepCard(
            "🎉", L("You're Ready!", "准备就绪！"),
            L("That's the game! Make your bids, climb to the target score, and gamble on Dralenex when your hand is strong. Tap Let's Play to start.",
              "这就是游戏！完成叫牌、冲向目标分，手牌够强时博一把 Dralenex。点击「开始游戏」开始吧。")
        )
    }
}

/**
 * Draws one step as a card at most 520dp wide: emoji, title, body and then the optional visual,
 * all centred. The visual slot is a nullable composable lambda, so text-only steps simply leave it
 * out.
 */
@Composable
private fun StepCard(emoji: String, title: String, body: String, visual: (@Composable () -> Unit)? = null) {
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .background(DralenexTheme.feltGreen.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
            .padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(emoji, fontSize = 44.sp)
        Text(title, color = DralenexTheme.themeAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(body, color = DralenexTheme.cream.copy(alpha = 0.85f), fontSize = 14.sp, textAlign = TextAlign.Center)
        // The Spacer is an extra item in a column spaced by 16dp. That leaves 16 + 4 + 16 = 36dp
        // between the body and the visual, while text-only steps end right after the body.
        if (visual != null) {
            Spacer(Modifier.height(4.dp))
            visual()
        }
    }
}

// ── Demo visual pieces (reuse game components) ──────────────

/**
 * One card in the "Playing Tricks" demo. The winner gets an accent-coloured
 * border and a "wins" label.
 */
@Composable
private fun TrickCard(card: DralenexCard, winner: Boolean) {
    // Stacks the card over a label line. Every TrickCard has that line, so the cards in the row
    // stay aligned.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the winner is wrapped in a 3dp accent border with rounded corners. Other cards get
        // a bare Modifier and draw with no frame.
        Box(
            modifier = if (winner) Modifier.border(3.dp, DralenexTheme.themeAccent, RoundedCornerShape(8.dp)) else Modifier
        ) {
            CardView(card, true, width = 40, height = 58)
        }
        // Non-winners get a single space instead of an empty string, so the label still takes one
        // line of height and all cards line up.
        Text(
            if (winner) L("wins", "赢") else " ",
            color = DralenexTheme.themeAccent,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A pill-shaped label for a game mode. Highlighting swaps the colours: the background becomes the
 * accent and the text becomes the dark felt colour.
 */
@Composable
private fun ModeChip(title: String, highlighted: Boolean) {
    // Background and border come before padding, so the pill wraps the padded text.
    Text(
        title,
        modifier = Modifier
            .background(if (highlighted) DralenexTheme.themeAccent else DralenexTheme.feltDark.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (highlighted) DralenexTheme.feltDark else DralenexTheme.cream.copy(alpha = 0.85f),
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A rounded button whose label and colours come from filled. It is the accent fill with dark text
 * for Next, and the dim fill with accent text for Back.
 */
@Composable
private fun NavButton(label: String, filled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier, which carries the row weight, is applied first. clickable comes
    // before padding, so the 13dp vertical padding is part of the touch area.
    Box(
        modifier = modifier
            .background(if (filled) DralenexTheme.themeAccent else DralenexTheme.feltDark.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (filled) DralenexTheme.feltDark else DralenexTheme.themeAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
