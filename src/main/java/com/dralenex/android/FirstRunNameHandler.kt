package com.dralenex.android

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

// Welcome-dialog submit: store the chosen name, remember that the
// first run is done and hide the dialog.
internal class FirstRunNameHandler(
    private val sharedPrefs: SharedPreferences,
    private val displayName: MutableState<String>,
    private val showWelcome: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(chosenName: String) {
        displayName.value = chosenName
        // apply() writes in the background; only the flag is stored, and the chosen name is not
        // saved here.
        sharedPrefs.edit().putBoolean("dralenex.firstRunDone", true).apply()
        showWelcome.value = false
    }
}
