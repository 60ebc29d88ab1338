/*
 * Tracks emojis travelling between seats, and draws a modal picker of emojis. EmojiReactions holds
 * the flights in a Compose snapshot list, so any composable that reads flights recomposes when
 * addFlight appends one or removeFlight drops one. Each flight is matched by the id that addFlight
 * returns. Two fixed palettes supply the emoji strings. EmojiPicker is a full-screen modal showing
 * success/failure totals, an optional avatar, the receiver's name, a grid of tappable emojis and a
 * cancel pill; one remembered flag opens an enlarged-avatar overlay drawn over it.
 */
package com.dralenex.android.game

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L

/**
 * Shared in-flight emoji state; each flight gets an increasing id so it
 * can be removed once its animation ends.
 */
class EmojiReactions {

    /**
     * A snapshot state list, so adding or removing an entry triggers recomposition of readers
     * without further notification.
     */
    val flights: SnapshotStateList<EmojiFlight> = mutableStateListOf()
    /**
     * Starts at 1 and only grows, so ids are not reused within one EmojiReactions instance.
     */
    private var nextId = 1L

    /**
     * Returns the new id so the caller can later pass it to removeFlight, for example when the
     * flight's animation finishes.
     */
    fun addFlight(emoji: String, fromEngineSeat: Int, toEngineSeat: Int, linger: Boolean): Long {
        // Post-increment: on the first call id is 1 and nextId becomes 2, so the second call gets
        // 2.
        val id = nextId++
        flights.add(EmojiFlight(id, emoji, fromEngineSeat, toEngineSeat, linger))
        return id
    }

    /**
     * An id that is not in the list, or was already removed, leaves flights unchanged.
     */
    fun removeFlight(id: Long) {
        // Removes every entry with this id; because addFlight hands out a distinct id on each
        // call, that is at most one flight.
        flights.removeAll { it.id == id }
    }
}

/** Default reaction palette. */
val DefaultEmojiPalette = listOf(
    "👍", "👎", "💩", "😂", "🔥", "💯",
    "☕", "😛", "🤡", "💀", "🎉", "👄",
    "🐶", "🤣", "🦄", "🤔", "🍕", "🌈",
)

/** Birthday-themed reaction palette. */
val BirthdayEmojiPalette = listOf(
    "🎂", "🎁", "🎈", "🎉", "🥳", "🍰",
    "🧁", "💝", "✨", "🎊", "❤️", "🎀",
)

/** Modal emoji picker. Renders [palette] as a grid, four per row; tapping an emoji
 *  calls [onPick] with it and then [onDismiss]. When [onPickTriplet] is set,
 *  double-tapping an emoji calls it with the emoji and then [onDismiss].
 *  Tap the scrim or the cancel pill to dismiss. */
@Composable
fun EmojiPicker(
    targetLabel: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    onPickTriplet: ((String) -> Unit)? = null,
    avatarBitmap: Bitmap? = null,
    palette: List<String> = DefaultEmojiPalette,
    /** Success / failure totals shown in the top row as `+N / -M`. */
    makerSuccessTotal: Int = 0,
    makerFailureTotal: Int = 0,
) {
    // Tapping the photo upscales it in an overlay.
    var enlargedAvatar by remember { mutableStateOf(false) }

    // Scrim covering the whole screen at half-opacity black; a tap on it calls onDismiss without
    // picking anything.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Card holding the totals, avatar, name, grid and cancel pill, centred by the parent Box.
        Column(
            modifier = Modifier
                .clickable(enabled = false) {}
                .background(
                    DralenexTheme.feltDark.copy(alpha = 0.95f),
                    RoundedCornerShape(16.dp),
                )
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                .padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Totals row — `+N / -M`. Sits above the avatar.
            Row(
                modifier = Modifier.padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With makerSuccessTotal 5 and makerFailureTotal 2 the row reads "+5 / -2"; with
                // the defaults it reads "+0 / -0".
                Text(
                    "+$makerSuccessTotal",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = DralenexTheme.scoreWinGreen,
                )
                Text(
                    "/",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = DralenexTheme.cream.copy(alpha = 0.55f),
                )
                // The minus sign is literal text in front of the value.
                Text(
                    "-$makerFailureTotal",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = DralenexTheme.scoreLossRed,
                )
            }
            // Avatar — tap to see it at full size.
            if (avatarBitmap != null) {
                // Shown only when a bitmap is given; Crop fills the 48dp circle, and a tap sets
                // enlargedAvatar so the overlay below appears.
                Image(
                    bitmap = avatarBitmap.asImageBitmap(),
                    contentDescription = targetLabel,
                    modifier = Modifier
                        .size(48.dp)
                        .background(DralenexTheme.feltDark, CircleShape)
                        .clip(CircleShape)
                        .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.45f), CircleShape)
                        .clickable { enlargedAvatar = true },
                    contentScale = ContentScale.Crop,
                )
            }
            // The receiver's name; spaced from the avatar only when one is shown.
            Text(
                text = "${L("Send to", "发给")} $targetLabel",
                fontSize = 14.sp,
                color = DralenexTheme.cream,
                modifier = Modifier.padding(top = if (avatarBitmap != null) 8.dp else 0.dp),
            )
            // Grid of emojis, four per row.
            Column(
                modifier = Modifier.padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Splits the palette into rows of four: the 18-emoji default palette gives four
                // full rows and a row of two, the 12-emoji birthday palette gives three full rows,
                // and an empty palette draws no grid rows.
                palette.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // The short last row stays left-aligned because the enclosing Column uses
                        // Alignment.Start.
                        row.forEach { emoji ->
                            val src = remember(emoji) { MutableInteractionSource() }
                            // Left null when onPickTriplet is absent, so combinedClickable gets no
                            // double-click handler and has no double tap to tell apart from a
                            // single tap.
                            val onTripletClick: (() -> Unit)? = if (onPickTriplet != null) {
                                // Remembered per emoji and callbacks so the same lambda is reused
                                // across recompositions until one of those keys changes; the
                                // triplet callback runs before onDismiss.
                                remember(emoji, onPickTriplet, onDismiss) {
                                    { onPickTriplet(emoji); onDismiss() }
                                }
                            } else null
                            // Same keying as the triplet lambda; onPick sees the emoji before
                            // onDismiss closes the picker.
                            val onPickClick = remember(emoji, onPick, onDismiss) {
                                { onPick(emoji); onDismiss() }
                            }
                            // Indication is null, so a pressed emoji shows no visual feedback; the
                            // remembered interaction source is kept per emoji.
                            Box(
                                modifier = Modifier
                                    .size(54.dp)
                                    .background(DralenexTheme.feltGreen.copy(alpha = 0.45f), CircleShape)
                                    .combinedClickable(
                                        interactionSource = src,
                                        indication = null,
                                        // Double-tap is only wired when onPickTriplet is given.
                                        onClick = onPickClick,
                                        onDoubleClick = onTripletClick,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The 26sp glyph is centred in the 54dp circle.
                                Text(emoji, fontSize = 26.sp)
                            }
                        }
                    }
                }
            }
            // Cancel pill.
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .background(
                        DralenexTheme.feltGreen.copy(alpha = 0.6f),
                        RoundedCornerShape(20.dp),
                    )
                    .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 18.dp, vertical = 6.dp),
            ) {
                // Tapping anywhere on the pill calls onDismiss, the same as tapping the scrim.
                Text(
                    L("Cancel", "取消"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = DralenexTheme.cream,
                )
            }
        }
        // Enlarged avatar — a full-screen veil over the picker (drawn above it). Tap
        // anywhere to return to the picker.
        if (enlargedAvatar && avatarBitmap != null) {
            // A later child of the outer Box, so it is drawn over the card; its own clickable sets
            // the flag back to false and returns to the picker. It needs both the flag and the
            // bitmap, so if the bitmap becomes null while the flag is set the overlay hides until
            // a bitmap is given again.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.7f))
                    .clickable { enlargedAvatar = false },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Same bitmap as the small avatar, drawn at 260dp and cropped to fill the
                    // circle.
                    Image(
                        bitmap = avatarBitmap.asImageBitmap(),
                        contentDescription = targetLabel,
                        modifier = Modifier
                            .size(260.dp)
                            .background(DralenexTheme.feltDark, CircleShape)
                            .clip(CircleShape)
                            .border(2.dp, DralenexTheme.themeAccent.copy(alpha = 0.55f), CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    // The receiver's label under the large avatar, with no "Send to" prefix.
                    Text(
                        targetLabel,
                        fontSize = 18.sp,
                        color = DralenexTheme.cream,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                }
            }
        }
    }
}
