/*
 * Callable that takes a bidder seat and a local flag and writes two shared Compose states for the
 * UI to observe.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState
import com.dralenex.android.LocalizationState
import com.dralenex.android.audio.GameAudio
import com.dralenex.android.audio.GameSound

/**
 * Plays the flame sound and shows the flame overlay labelled with the bidder's seat.
 */
class FlameBurstHandler(
    private val audio: GameAudio,
    private val holder: GameStateHolder,
    private val localization: LocalizationState,
    private val flameBidderLabel: MutableState<String>,
    private val showFlameOverlay: MutableState<Boolean>,
) : (Int, Boolean) -> Unit {
    override fun invoke(bidderSeat: Int, isLocal: Boolean) {
        audio.play(GameSound.FLAME_BURST)
        // The label depends on the local seat and the current language, so the same bidder seat
        // can read differently on each device.
        flameBidderLabel.value =
            seatLabelForBidder(bidderSeat, holder.localSeat, localization.language)
        showFlameOverlay.value = true
    }
}
