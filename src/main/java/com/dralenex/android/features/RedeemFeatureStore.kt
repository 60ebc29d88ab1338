package com.dralenex.android.features

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted redeem unlocks (keys `dralenex.redeem.unlocked.*`).
 */
object RedeemFeatureStore {
    /** How long each linger-at-target bubble stays before fade, in seconds. */
    const val EMOJI_LINGER_HOLD_SECONDS: Double = 2.0

    /** Emoji flood thresholds / timing (durations in seconds). */
    const val EMOJI_FLOOD_TRIPLET_THRESHOLD: Int = 3
    /**
     * A count of 3 triplets must land within this 5-second window. The flood then shows for 15
     * seconds and fades over 1.5.
     */
    const val EMOJI_FLOOD_WINDOW_SECONDS: Double = 5.0
    const val EMOJI_FLOOD_DISPLAY_SECONDS: Double = 15.0
    /** Emoji flood fade-out duration in seconds. */
    const val EMOJI_FLOOD_FADE_OUT_SECONDS: Double = 1.5

    private const val PREFS_NAME = "dralenex.prefs"

    /**
     * For example, "dralenex.redeem.unlocked.emojiTripleSend". A new prefix or wireName loses
     * existing unlocks.
     */
    private fun key(id: RedeemFeatureID): String = "dralenex.redeem.unlocked.${id.wireName}"

    /**
     * A missing key reads as locked.
     */
    fun isUnlocked(context: Context, id: RedeemFeatureID): Boolean =
        prefs(context).getBoolean(key(id), false)

    fun unlock(context: Context, id: RedeemFeatureID) {
        prefs(context).edit().putBoolean(key(id), true).apply()
    }

    /**
     * Drops the key rather than storing false, so the default applies again.
     */
    fun removeUnlock(context: Context, id: RedeemFeatureID) {
        prefs(context).edit().remove(key(id)).apply()
    }

    /**
     * Emoji reaction cooldown after a successful send.
     * Base 2.5 sec; 1 sec when fast-cooldown redeem is unlocked.
     */
    fun effectiveEmojiCooldown(context: Context): Double =
        if (isUnlocked(context, RedeemFeatureID.EMOJI_FAST_COOLDOWN)) 1.0 else 2.5

    /** Long-press 1s on emoji tray → 3 sends, 0.2s apart (requires [RedeemFeatureID.EMOJI_TRIPLE_SEND]). */
    fun emojiTripleSendUnlocked(context: Context): Boolean =
        isUnlocked(context, RedeemFeatureID.EMOJI_TRIPLE_SEND)

    /** Peer reactions linger at their seat ~2s then fade (requires [RedeemFeatureID.EMOJI_LINGER_AT_TARGET]). */
    fun emojiLingerAtTargetUnlocked(context: Context): Boolean =
        isUnlocked(context, RedeemFeatureID.EMOJI_LINGER_AT_TARGET)

    /** 3× triplet → fill opponent table background (requires [RedeemFeatureID.EMOJI_FLOOD_ON_TRIPLET]). */
    fun emojiFloodOnTripletUnlocked(context: Context): Boolean =
        isUnlocked(context, RedeemFeatureID.EMOJI_FLOOD_ON_TRIPLET)

    /**
     * Using applicationContext means any Context passed in reads and writes the same private file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
