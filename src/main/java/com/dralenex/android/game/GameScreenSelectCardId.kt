/*
 * Writes the chosen card id into shared screen state. A null value is stored as-is, which leaves
 * no card selected.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState

class GameScreenSelectCardId(
    private val selectedCardId: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(cardId: String?) {
        selectedCardId.value = cardId
    }
}
