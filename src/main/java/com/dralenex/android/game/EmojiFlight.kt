package com.dralenex.android.game

/** One in-flight emoji sent from one seat to another. */
data class EmojiFlight(
    val id: Long,
    val emoji: String,
    val fromEngineSeat: Int,
    val toEngineSeat: Int,
    /** Whether the emoji stays at the target seat after landing. */
    val lingerAtTarget: Boolean,
)
