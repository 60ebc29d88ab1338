/*
 * Label lookup for an emoji index that returns null for every index.
 */
package com.dralenex.android.game

private object EmojiGlyphLabel : (Int) -> String? {
    override fun invoke(index: Int): String? = null
}
