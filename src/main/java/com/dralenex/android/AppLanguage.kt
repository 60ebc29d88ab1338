/*
 * Pairs each UI language with the code it is stored under and its on-screen label.
 */
package com.dralenex.android

enum class AppLanguage(val wireName: String, val displayName: String) {
    ENGLISH("en", "English"),
    CHINESE("zh-Hans", "简体中文");

    companion object {
        /**
         * A null or unknown code yields null, leaving the fallback to the caller.
         */
        fun fromWireName(name: String?): AppLanguage? =
            entries.firstOrNull { it.wireName == name }
    }
}
