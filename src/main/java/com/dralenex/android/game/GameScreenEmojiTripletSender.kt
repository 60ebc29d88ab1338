/*
 * Sends an emoji three times, 200 ms apart, under the same cooldown as the single sender. When
 * flood is enabled, it also counts triplets per target and glyph in the shared tripletBuckets map.
 * The cooldown check, the state updates and the flood tracking run on the caller. Only the three
 * sends run inside pickerScope.
 */
package com.dralenex.android.game

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dralenex.android.features.RedeemFeatureStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameScreenEmojiTripletSender(
    private val ctx: Context,
    private val emojiCdNotice: (Long) -> String,
    private val pickerScope: CoroutineScope,
    private val floodEnabled: Boolean,
    private val pickerTarget: Int,
    private val tripletBuckets: MutableMap<String, MutableList<Long>>,
    private val holder: GameStateHolder,
    private val lastEmojiSentAt: MutableState<Long>,
    private val emojiCooldownNotice: MutableState<String?>,
    private val lastSentEmoji: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(glyph: String) {
        val cdSeconds = RedeemFeatureStore.effectiveEmojiCooldown(ctx)
        val cdMs = (cdSeconds * 1_000L).toLong()
        val now = System.currentTimeMillis()
        if (lastEmojiSentAt.value > 0L && (now - lastEmojiSentAt.value) < cdMs) {
            val remainingMs = cdMs - (now - lastEmojiSentAt.value)
            val remainingSec = ((remainingMs + 999L) / 1000L).coerceAtLeast(1L)
            emojiCooldownNotice.value = emojiCdNotice(remainingSec)
            return
        }
        lastEmojiSentAt.value = now
        lastSentEmoji.value = glyph
        val unlocked = RedeemFeatureStore.emojiLingerAtTargetUnlocked(ctx)
        // The launch returns at once, so the flood tracking below runs before the repeated sends
        // finish. Cancelling pickerScope can stop the sends partway.
        pickerScope.launch {
            repeat(3) { i ->
                if (i > 0) delay(200L)
                holder.sendEmoji(pickerTarget, glyph, linger = unlocked)
            }
        }
        if (floodEnabled) {
            // Three sends of the same emoji to the same target within the window trigger a flood broadcast.
            val key = "$pickerTarget|$glyph"
            val trackNow = System.currentTimeMillis()
            val windowMs = 5_000L
            val cutoff = trackNow - windowMs
            val bucket = tripletBuckets.getOrPut(key) { mutableListOf() }
            // Keeps only timestamps from the last 5 seconds. For example, with now at 6 s the
            // cutoff is 1 s, so an entry at 0 s is dropped. Each timestamp stands for one whole
            // triplet, not one send.
            bucket.removeAll { it < cutoff }
            bucket.add(trackNow)
            if (bucket.size >= RedeemFeatureStore.EMOJI_FLOOD_TRIPLET_THRESHOLD) {
                // Clearing after a broadcast means the next flood needs a full new set of triplets
                // within the window.
                bucket.clear()
                holder.broadcastEmojiFlood(pickerTarget, glyph)
            }
        }
    }
}
