package com.dralenex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

// Holds the app's UI language and persists the choice under the
// "dralenex.appLanguage" SharedPreferences key.
class LocalizationState(
    initial: AppLanguage = AppLanguage.ENGLISH,
    private val prefs: SharedPreferences? = null,
) {
    private val languageState = mutableStateOf(initial)

    // Backed by mutableStateOf so any composable reading `language` (or via
    // the L() helper in Localization.kt) recomposes automatically when it
    // changes.
    var language: AppLanguage
        get() = languageState.value
        set(value) {
            languageState.value = value
            // Stores wireName, which fromWireName reads back; with null prefs the choice is never
            // persisted.
            prefs?.edit()?.putString(PREF_KEY, value.wireName)?.apply()
        }

    companion object {
        /**
         * Renaming either constant loses every previously saved choice.
         */
        private const val PREFS_NAME = "dralenex.prefs"
        private const val PREF_KEY = "dralenex.appLanguage"

        fun fromContext(context: Context): LocalizationState {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs.getString(PREF_KEY, null)
            // A missing or unrecognised stored value falls back to English.
            val initial = AppLanguage.fromWireName(stored) ?: AppLanguage.ENGLISH
            return LocalizationState(initial, prefs)
        }
    }
}
