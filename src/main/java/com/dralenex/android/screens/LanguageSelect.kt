/*
 * A callable that sets the shared localization state to the fixed language it was built with.
 */
package com.dralenex.android.screens

import com.dralenex.android.AppLanguage
import com.dralenex.android.LocalizationState

internal class LanguageSelect(
    private val loc: LocalizationState,
    private val lang: AppLanguage,
) : () -> Unit {
    override fun invoke() { loc.language = lang }
}
