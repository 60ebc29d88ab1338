package com.dralenex.android.game

import androidx.compose.runtime.MutableState

class SetActiveFloodGlyph(
    private val activeFloodGlyph: MutableState<String?>
) : (Int, String) -> Unit {
    override fun invoke(targetSeat: Int, glyph: String) {
        // The latest glyph replaces any previous one; the target seat isn't stored.
        activeFloodGlyph.value = glyph
    }
}
