package com.dralenex.android.game

import com.dralenex.engine.DralenexEngine

/**
 * Stateless, so one object instance serves every engine it mutates.
 */
object LetItFlameMutation : (DralenexEngine) -> Unit {
    override fun invoke(engine: DralenexEngine) {
        engine.letItFlame()
    }
}
