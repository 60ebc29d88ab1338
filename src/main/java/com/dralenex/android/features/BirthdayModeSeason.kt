package com.dralenex.android.features

/**
 * Gates Birthday Mode
 */
object BirthdayModeSeason {
    /**
     * @param month month number; the season lies in month 5.
     * @param day day-of-month; the season covers days 1 to 9.
     */
    fun isWithinSeason(month: Int, day: Int): Boolean =
        month == 5 && day in 1 .. 9
}
