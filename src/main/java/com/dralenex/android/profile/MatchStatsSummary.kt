/*
 * Holds match totals; win rate is won over played, and 0.0 when none were played.
 */
package com.dralenex.android.profile

data class MatchStatsSummary(
    val played: Int,
    val won: Int,
    val bestWinMargin: Int,
    val currentStreak: Int
) {
    val winRate: Double
        get() = if (played > 0) won.toDouble() / played else 0.0
}
