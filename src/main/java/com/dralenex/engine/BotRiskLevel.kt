package com.dralenex.engine

enum class BotRiskLevel(val wireName: String) {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    /**
     * Minimum bid this level is willing to make, in numeric tricks.
     */
    val bidFloor: Int get() = when (this) {
        // LOW and MEDIUM share a floor; only HIGH accepts a three-trick bid.
        LOW -> 4
        MEDIUM -> 4
        HIGH -> 3
    }

    /**
     * Bias applied to the expected trick count when choosing a bid.
     * Higher values bid more aggressively:
     *
     *  - **Low**: -0.25.
     *  - **Medium**: +0.25.
     *  - **High**: +0.75.
     */
    val expectedBidBias: Double get() = when (this) {
        LOW -> -0.25
        MEDIUM -> 0.25
        HIGH -> 0.75
    }

    /**
     * Expected-trick threshold at or above which a Dralenex bid is made.
     * Below it, [dralenexRiskyThreshold] decides whether the bid is risky.
     */
    val dralenexMustWinThreshold: Double get() = when (this) {
        LOW -> 5.6
        MEDIUM -> 5.0
        HIGH -> 4.5
    }

    /**
     * Optional lower bound of the "risky" Dralenex band. Between this and
     * [dralenexMustWinThreshold] the bot rolls a die weighted by
     * [dralenexRiskyProbability]. `null` means "no middle band".
     */
    val dralenexRiskyThreshold: Double? get() = when (this) {
        // With no band, LOW bids Dralenex only at 5.6 or above, matching its zero probability.
        LOW -> null
        // For MEDIUM, an expectation of 4.9 falls in the 4.75..5.0 band, a coin flip.
        MEDIUM -> 4.75
        HIGH -> 4.25
    }

    /**
     * Probability the bot makes a risky Dralenex when the hand is in
     * the [dralenexRiskyThreshold] .. [dralenexMustWinThreshold] band.
     */
    val dralenexRiskyProbability: Double get() = when (this) {
        LOW -> 0.0
        MEDIUM -> 0.5
        HIGH -> 0.85
    }

    companion object {
        /**
         * Names must be lowercase exactly; anything else yields null.
         */
        fun fromWireName(name: String): BotRiskLevel? = entries.find { it.wireName == name }
    }
}
