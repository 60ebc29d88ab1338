/*
 * The same mapping as ResultPanelTitle1: it returns the card's displayTitle unchanged.
 */
package com.dralenex.android.screens

import com.dralenex.engine.DralenexCard

private object ResultPanelTitle2 : (DralenexCard) -> CharSequence {
    override fun invoke(it: DralenexCard): CharSequence = it.displayTitle
}
