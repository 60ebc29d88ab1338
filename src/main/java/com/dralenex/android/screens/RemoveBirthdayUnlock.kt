/*
 * A callable that deletes the stored main-menu birthday unlock and then sets the matching UI state
 * to false, which keeps the screen flag in step with storage.
 */
package com.dralenex.android.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dralenex.android.features.RedeemFeatureID
import com.dralenex.android.features.RedeemFeatureStore

private class RemoveBirthdayUnlock(
    private val context: Context,
    private val birthdayUnlocked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        RedeemFeatureStore.removeUnlock(context, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)
        birthdayUnlocked.value = false
    }
}
