/*
 * Nulls both emoji callbacks on the holder when the Compose effect using this result is disposed.
 */
package com.dralenex.android.game

import androidx.compose.runtime.DisposableEffectResult

private class ClearEmojiCallbacks(
    private val holder: GameStateHolder,
) : DisposableEffectResult {
    override fun dispose() {
        holder.onEmojiReceived = null
        holder.onEmojiFloodReceived = null
    }
}
