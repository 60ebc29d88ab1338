/*
 * Renders the local player's bidding panel as a small state machine held in two remembered values,
 * the pending bid and the confirmation stage. A tap on a numeric or Dralenex button only stores a
 * pending bid. The bid reaches the caller through onBid after two further taps. Pass goes straight
 * to onPass with no confirmation. Which numeric buttons are enabled, and which Dralenex tier is
 * offered, both come from lastBid. The labels go through L with an English and a Chinese string,
 * except the confirmation label, which comes from displayLabel at the end of the file.
 */
package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.BidValue

/**
 * The local human player's inline bidding flow.
 *  (1) Default — "Your bid" + numeric buttons / dralenex-only note + DRALENEX + Pass.
 *  (2) ConfirmStage1 — tapped a bid; shown "Confirm bid: X" + Cancel/Accept.
 *  (3) ConfirmStage2 — tapped Accept; "Once confirmed you can't change it" warning +
 *      Cancel/Yes,bid.
 * The pending selection resets whenever [lastBid] changes.
 */
@Composable
fun BiddingBar(
    lastBid: BidValue?,
    onBid: (BidValue) -> Unit,
    onPass: () -> Unit,
    modifier: Modifier = Modifier,
    secondsRemaining: Int? = null,
    dralenexOnly: Boolean = false,
) {
    // A null lastBid counts as order 0, so every numeric bid with a positive bidOrder is enabled
    // before anyone has bid. This value only gates the numeric buttons; the Dralenex step is
    // chosen separately from lastBid itself.
    val lastOrder = lastBid?.bidOrder ?: 0

    // The empty list and the !dralenexOnly check below agree, so in dralenex-only mode no numeric
    // button is composed.
    val numericBids = if (dralenexOnly) {
        emptyList()
    } else {
        listOf(BidValue.ONE, BidValue.TWO, BidValue.THREE, BidValue.FOUR, BidValue.FIVE)
    }
    // Both state values are keyed on lastBid, so when a new bid arrives they are rebuilt together
    // at null and 0. The panel can never keep a stage from a bid that is no longer current.
    var pendingBid by remember(lastBid) { mutableStateOf<BidValue?>(null) }
    // Stage 1 and stage 2 are only reached with pendingBid set. Every path that returns to 0 also
    // clears pendingBid, except the reset that comes from the lastBid key.
    var confirmStage by remember(lastBid) { mutableStateOf(0) } // 0 default, 1 confirm, 2 ready

    Column(
        modifier = modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.85f), RoundedCornerShape(14.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The delegated state is copied into a plain local so the compiler can smart-cast it to
        // non-null inside the branches. The stage-2 click handler also sends this captured value.
        val pending = pendingBid

        when {
            // Both confirmation branches require a non-null pending bid. Any other combination,
            // including stage 0, falls to the default bid picker in the else branch.
            pending != null && confirmStage == 1 -> {
                Text(
                    text = L("Confirm bid", "确认叫牌") + ":",
                    color = DralenexTheme.themeAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = pending.displayLabel(),
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = DralenexTheme.cream,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel at the first stage drops the selection entirely and returns to the
                    // bid picker.
                    Button(
                        onClick = { pendingBid = null; confirmStage = 0 },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.feltDark.copy(alpha = 0.55f),
                            contentColor = DralenexTheme.cream,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
                    ) { Text(L("Cancel", "取消"), fontWeight = FontWeight.Bold) }
                    // Accept only advances the stage. pendingBid is kept so the second stage can
                    // show it and send it.
                    Button(
                        onClick = { confirmStage = 2 },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.themeAccent,
                            contentColor = DralenexTheme.feltDark,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
                    ) { Text(L("Accept", "接受"), fontWeight = FontWeight.Bold) }
                }
            }
            // The label is repeated here because this stage replaces the whole first-stage layout.
            pending != null && confirmStage == 2 -> {
                Text(
                    text = pending.displayLabel(),
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = DralenexTheme.cream,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = L(
                        "Once confirmed you can't change it.",
                        "确认后将无法更改。",
                    ),
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = DralenexTheme.scoreLossRed,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel at the final stage steps back to stage 1 with the same pending bid,
                    // not to the bid picker. Two Cancels are needed to get back to the numeric
                    // buttons.
                    Button(
                        onClick = { confirmStage = 1 },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.feltDark.copy(alpha = 0.55f),
                            contentColor = DralenexTheme.cream,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
                    ) { Text(L("Cancel", "取消"), fontWeight = FontWeight.Bold) }
                    // This is the only call to onBid in the panel. The local reset afterwards
                    // returns the panel to the picker even if the caller does not change lastBid.
                    Button(
                        onClick = {
                            onBid(pending)
                            pendingBid = null
                            confirmStage = 0
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.themeAccent,
                            contentColor = DralenexTheme.feltDark,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
                    ) {
                        Text(
                            L("Yes, bid", "确认叫牌"),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            else -> {
                Text(
                    text = L("Your bid", "你的叫牌"),
                    color = DralenexTheme.themeAccent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Picks the numeric button row or the dralenex-only note.
                if (!dralenexOnly) {
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (bid in numericBids) {
                            // The comparison is strict, so a bid equal in order to the last one
                            // stays disabled. For example, if lastBid has bidOrder 3, only numeric
                            // bids with bidOrder 4 or more can be tapped.
                            val enabled = bid.bidOrder > lastOrder
                            Button(
                                onClick = { pendingBid = bid; confirmStage = 1 },
                                enabled = enabled,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = DralenexTheme.themeAccent,
                                    contentColor = DralenexTheme.feltDark,
                                ),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                            ) {
                                // Buttons show wireName on one unwrapped line so the five buttons
                                // keep equal rows. The confirmation stages use displayLabel
                                // instead.
                                Text(
                                    bid.wireName,
                                    fontWeight = FontWeight.Bold,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                } else {
                    // In dralenex-only mode numericBids is empty, so only this note, the Dralenex step
                    // and Pass are shown.
                    Text(
                        text = L(
                            "Dralenex only — bid Dralenex or pass.",
                            "仅 Dralenex——叫 Dralenex 或过牌。",
                        ),
                        modifier = Modifier.padding(top = 8.dp),
                        color = DralenexTheme.cream.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                    )
                }

                // Dralenex / pass row. Dralenex is disabled once the last bid
                // has already reached the top of the ladder.
                val nextDralenex: BidValue? = when (lastBid) {
                    // Each Dralenex tier offers the next one up. A null or numeric last bid offers
                    // plain DRALENEX.
                    BidValue.DRALENEX -> BidValue.TWO_X_DRALENEX
                    // Example: after TWO_X_DRALENEX the button offers THREE_X_DRALENEX, and
                    // tapping it makes that the pending bid.
                    BidValue.TWO_X_DRALENEX -> BidValue.THREE_X_DRALENEX
                    BidValue.THREE_X_DRALENEX -> BidValue.FOUR_X_DRALENEX
                    // FOUR_X_DRALENEX is the top tier, so no further Dralenex bid exists.
                    BidValue.FOUR_X_DRALENEX -> null
                    else -> BidValue.DRALENEX
                }
                // This is false only when lastBid is FOUR_X_DRALENEX. It is not compared against
                // lastOrder, so a numeric last bid always leaves Dralenex available.
                val dralenexEnabled = nextDralenex != null
                // At the top tier the disabled button still reads as plain Dralenex rather than
                // going blank.
                val dralenexLabel = nextDralenex?.wireName ?: BidValue.DRALENEX.wireName

                // Dralenex and Pass are shown in every mode, below either the numeric buttons or
                // the dralenex-only note.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Dralenex goes through the same two confirmation stages as numeric bids. The
                    // let guard keeps the click a no-op if nextDralenex is null.
                    Button(
                        onClick = {
                            nextDralenex?.let { pendingBid = it; confirmStage = 1 }
                        },
                        enabled = dralenexEnabled,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.themeAccent,
                            contentColor = DralenexTheme.feltDark,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
                    ) {
                        // The label comes from dralenexLabel, so the button names the tier that
                        // tapping it would bid.
                        Text(
                            dralenexLabel,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    // Pass has no enabled flag and no confirmation step. A single tap calls onPass
                    // immediately, even while a higher bid is possible.
                    Button(
                        onClick = onPass,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.passButtonRed,
                            contentColor = DralenexTheme.cream,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
                    ) {
                        // For example, secondsRemaining = 7 gives "Pass (7s)". A null value leaves
                        // no suffix, and 0 is shown as "(0s)".
                        val suffix = secondsRemaining?.let { " (${it}s)" } ?: ""
                        Text(L("Pass", "过") + suffix, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * The confirmation screens spell out the Dralenex tiers here, while the bid buttons show wireName.
 * Any other bid falls back to its wireName.
 */
private fun BidValue.displayLabel(): String = when (this) {
    // These strings are fixed and do not go through L, so the confirmation stages show the same
    // tier names in both languages.
    BidValue.DRALENEX -> "Dralenex"
    BidValue.TWO_X_DRALENEX -> "2x Dralenex"
    BidValue.THREE_X_DRALENEX -> "3x Dralenex"
    BidValue.FOUR_X_DRALENEX -> "4x Dralenex"
    else -> wireName
}
