/*
 * Builds the activity's root composition in three nested layers: MaterialTheme, then a
 * window-filling Surface, then ScreenContent, which receives all twelve parameters.
 */
package com.dralenex.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup

/**
 * Root content of MainActivity: applies the Material theme, then passes every argument unchanged
 * to ScreenContent. The states are MutableState holders rather than values, so the caller
 * keeps ownership and sees each write made below.
 */
@Composable
internal fun MainActivityContent(
    multiplayer: MultipeerManager,
    versionBuild: String,
    activity: MainActivity,
    showWelcome: MutableState<Boolean>,
    displayName: MutableState<String>,
    sharedPrefs: SharedPreferences,
    screen: MutableState<MainActivity.Screen>,
    hostRequirePasscode: MutableState<Boolean>,
    hostPasscode: MutableState<String>,
    hostWinningScore: MutableState<Int>,
    hostDralenexOnly: MutableState<Boolean>,
    liveSetup: MutableState<Setup?>,
) {
    // With no arguments, MaterialTheme uses the library's default color scheme, typography and
    // shapes, and the Surface and ScreenContent read them.
    MaterialTheme {
        // Filling the maximum size lets the Surface's theme background cover the whole window, not
        // just the area ScreenContent measures.
        Surface(Modifier.fillMaxSize()) {
            // Only the parameter names change, each state gaining a State suffix. The eight
            // MutableState holders are passed as objects, not read here, so their value changes do
            // not recompose this function.
            ScreenContent(
                multiplayer = multiplayer,
                versionBuild = versionBuild,
                activity = activity,
                showWelcomeState = showWelcome,
                displayNameState = displayName,
                sharedPrefs = sharedPrefs,
                screenState = screen,
                hostRequirePasscodeState = hostRequirePasscode,
                hostPasscodeState = hostPasscode,
                hostWinningScoreState = hostWinningScore,
                hostDralenexOnlyState = hostDralenexOnly,
                liveSetupState = liveSetup,
            )
        }
    }
}
