/*
 * Looks up an engine seat's display name through the multiplayer manager, and the result may be
 * null.
 */
package com.dralenex.android.game

import com.dralenex.android.multiplayer.MultipeerManager

class GameScreenSeatName(
    private val mp: MultipeerManager,
) : (Int) -> String? {
    override fun invoke(seat: Int): String? = mp.nameForEngineSeat(seat)
}
