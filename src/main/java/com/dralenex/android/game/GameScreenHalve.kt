/*
 * Halves an integer with truncation toward zero, so 7 gives 3 and -7 gives -3.
 */
package com.dralenex.android.game

object GameScreenHalve : (Int) -> Int {
    override fun invoke(value: Int): Int = value / 2
}
