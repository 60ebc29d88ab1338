package com.dralenex.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/**
 * Throws when read with no provider, rather than quietly defaulting to English.
 */
val LocalLocalization = compositionLocalOf<LocalizationState> {
    error("No LocalizationState provided — wrap content in CompositionLocalProvider(LocalLocalization provides …)")
}

// Reads the current language from LocalizationState so any composable using L()
// recomposes when the user switches language.
@Composable
fun L(en: String, zh: String): String =
    if (LocalLocalization.current.language == AppLanguage.CHINESE) zh else en
