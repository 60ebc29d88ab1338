/*
 * Lists the redeemable features, each with the name that persisted unlock keys and name lookups
 * use.
 */
package com.dralenex.android.features

/** Stable wire names, used in the persisted unlock keys. */
enum class RedeemFeatureID(val wireName: String) {
    EMOJI_FAST_COOLDOWN("emojiFastCooldown"),
    EMOJI_TRIPLE_SEND("emojiTripleSend"),
    EMOJI_LINGER_AT_TARGET("emojiLingerAtTarget"),
    HAPPY_BIRTHDAY_MAIN_MENU("happyBirthdayMainMenu"),
    EMOJI_FLOOD_ON_TRIPLET("emojiFloodOnTriplet"),
    ;

    companion object {
        /**
         * Matching is exact, so an unknown or differently cased name gives null.
         */
        fun fromWireName(name: String): RedeemFeatureID? =
            entries.find { it.wireName == name }
    }
}
