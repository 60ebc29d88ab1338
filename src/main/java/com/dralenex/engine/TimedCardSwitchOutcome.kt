package com.dralenex.engine

/** Result of the optional card switch. */
sealed class TimedCardSwitchOutcome {
    /**
     * No card changed hands.
     */
    data object NoSwitch : TimedCardSwitchOutcome()

    /**
     * One card moved each way, between the bidder and the partner.
     */
    data class Swapped(
        val offered: DralenexCard,
        val returned: DralenexCard,
        /** Player who assumed the offered card. */
        val bidderIndex: Int,
        /** Partner who assumed the returned card. */
        val partnerIndex: Int
    ) : TimedCardSwitchOutcome()
}
