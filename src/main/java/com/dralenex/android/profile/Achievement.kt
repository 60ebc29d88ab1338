package com.dralenex.android.profile

/**
 * @param goal target value for binary achievements (1) and milestones
 * @param progress user's current progress for that achievement family
 */
data class Achievement(
    val id: String,
    val icon: String,
    val titleEn: String,
    val titleZh: String,
    val detailEn: String,
    val detailZh: String,
    val goal: Int,
    val progress: Int,
) {
    /**
     * Unlocked once progress reaches goal; excess progress still counts, e.g. goal 5 with progress
     * 7 is unlocked.
     */
    val unlocked: Boolean get() = progress >= goal
    /** Progress 0.0 - 1.0 for the achievement card. */
    val fraction: Float get() =
        if (goal > 0) (progress.toFloat() / goal).coerceAtMost(1f) else 0f
}
