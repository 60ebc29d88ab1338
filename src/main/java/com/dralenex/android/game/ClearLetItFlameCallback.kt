/*
 * Disposal result that detaches the holder's let-it-flame callback by setting it to null.
 */
package com.dralenex.android.game

import androidx.compose.runtime.DisposableEffectResult

private class ClearLetItFlameCallback(
    private val holder: GameStateHolder,
) : DisposableEffectResult {
    override fun dispose() {
        holder.onLetItFlameReceived = null
    }
}
