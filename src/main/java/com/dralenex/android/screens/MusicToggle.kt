/*
 * A toggle handler that writes the new music setting to the UI state first and then to the audio
 * engine.
 */
package com.dralenex.android.screens

import androidx.compose.runtime.MutableState

import com.dralenex.android.audio.GameAudio

internal class MusicToggle(
    private val audio: GameAudio,
    private val musicOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        musicOn.value = enabled
        audio.musicEnabled = enabled
    }
}
