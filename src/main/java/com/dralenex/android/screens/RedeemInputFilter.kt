/*
 * An input handler that stores the catalog-normalized form of typed text, so this path never
 * writes raw input to the redeem field.
 */
package com.dralenex.android.screens

import androidx.compose.runtime.MutableState

import com.dralenex.android.features.RedeemCatalog

internal class RedeemInputFilter(
    private val redeemInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        redeemInput.value = RedeemCatalog.normalizeCodeInput(it)
    }
}
