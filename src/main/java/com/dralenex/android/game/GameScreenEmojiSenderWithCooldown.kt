/*
 * Sends one emoji to the picker target, gated by a cooldown read from the feature store. While the
 * cooldown runs, it posts a countdown notice instead of sending. The three MutableState fields are
 * shared with the screen and hold the last send time, the notice text and the last glyph.
 */
package com.dralenex.android.game

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dralenex.android.features.RedeemFeatureStore

/**
 * Same cooldown rules as GameScreenEmojiTripletSender, but sends once with no flood tracking.
 */
class GameScreenEmojiSenderWithCooldown(
    private val ctx: Context,
    private val emojiCdNotice: (Long) -> String,
    private val holder: GameStateHolder,
    private val pickerTarget: Int,
    private val lastEmojiSentAt: MutableState<Long>,
    private val emojiCooldownNotice: MutableState<String?>,
    private val lastSentEmoji: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(glyph: String) {
        val cdSeconds = RedeemFeatureStore.effectiveEmojiCooldown(ctx)
        // The cooldown is converted to milliseconds, and a zero cooldown never blocks.
        val cdMs = (cdSeconds * 1_000L).toLong()
        val now = System.currentTimeMillis()
        // A stored time of 0 means nothing has been sent yet, so the first send always goes
        // through.
        if (lastEmojiSentAt.value > 0L && (now - lastEmojiSentAt.value) < cdMs) {
            val remainingMs = cdMs - (now - lastEmojiSentAt.value)
            // Rounds the remaining time up to whole seconds, with a minimum of 1. For example,
            // 1,200 ms left shows as 2 and 1 ms left shows as 1.
            val remainingSec = ((remainingMs + 999L) / 1000L).coerceAtLeast(1L)
            emojiCooldownNotice.value = emojiCdNotice(remainingSec)
            return
        }
        // The time and glyph are stored before the holder sends, which starts the cooldown at this
        // moment.
        lastEmojiSentAt.value = now
        lastSentEmoji.value = glyph
        // The feature store decides whether the emoji stays at its target.
        val unlocked = RedeemFeatureStore.emojiLingerAtTargetUnlocked(ctx)
        holder.sendEmoji(pickerTarget, glyph, linger = unlocked)
    }
}
