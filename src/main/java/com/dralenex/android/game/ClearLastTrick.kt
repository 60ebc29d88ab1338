/*
 * Engine mutation that sets both the last completed trick and its winner to null.
 */
package com.dralenex.android.game

import com.dralenex.engine.DralenexEngine

object ClearLastTrick : (DralenexEngine) -> Unit {
    override fun invoke(engine: DralenexEngine) {
        engine.lastCompletedTrick = null
        engine.lastTrickWinner = null
    }
}
