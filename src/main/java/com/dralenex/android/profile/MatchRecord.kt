/*
 * Holds one finished match's outcome, scores, target and mode flags.
 */
package com.dralenex.android.profile

data class MatchRecord(
    val endedAt: Long,
    val won: Boolean,
    val myScore: Int,
    val oppScore: Int,
    val target: Int,
    val dralenexOnly: Boolean,
    val online: Boolean,
)
