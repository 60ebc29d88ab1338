/*
 * Turns the match records and a separately tracked flame count into a fixed list of eleven
 * achievements, each pairing a goal with a tally. all computes each tally once and then builds
 * Achievement values, whose unlocked and fraction properties compare that tally with the goal.
 * Several achievements share one tally, so a single count can unlock more than one card at
 * different thresholds.
 */
package com.dralenex.android.profile

/**
 * Derives achievements from the recorded match history.
 */
object Achievements {
    /**
     * flameCount is not derived from records, so callers must pass it; with the default of 0, the
     * last achievement stays locked.
     */
    fun all(records: List<MatchRecord>, flameCount: Int = 0): List<Achievement> {
        val played = records.size
        val wins = records.count { it.won }
        // The result depends on records being in chronological order, and either direction works;
        // MatchHistoryStore.all returns them newest first.
        val longestWin = longestStreak(records)
        // A margin of at least 25 counts, so a 50-25 win qualifies and a 50-26 win does not.
        val blowouts = records.count { it.won && (it.myScore - it.oppScore) >= 25 }
        // Any win where the opponent scored 0 to 9 counts, so every flawless win is also a
        // shutout.
        val shutouts = records.count { it.won && it.oppScore < 10 }
        val perfect = records.count { it.won && it.oppScore == 0 }
        val dralenexWins = records.count { it.won && it.dralenexOnly }

        // Binary achievements use a goal of 1 with a count as progress, so any positive count
        // unlocks them.
        return listOf(
            Achievement(
                "first_win", "\uD83E\uDD47",
                "First Win", "\u9996\u80DC",
                "Win your first match", "\u8d62\u5f97\u4f60\u7684\u7b2c\u4e00\u573a\u5bf9\u5c40",
                1, wins,
            ),
            Achievement(
                "getting_started", "\uD83C\uDFAF",
                "Getting Started", "\u521d\u51fa\u8305\u5e90",
                "Play 5 matches", "\u8fdb\u884c 5 \u573a\u5bf9\u5c40",
                5, played,
            ),
            Achievement(
                "regular", "\uD83C\uDCCF",
                "Regular", "\u5e38\u5ba2",
                "Play 25 matches", "\u8fdb\u884c 25 \u573a\u5bf9\u5c40",
                25, played,
            ),
            Achievement(
                "sharpshooter", "\uD83C\uDFC6",
                "Sharpshooter", "\u795e\u5c04\u624b",
                "Win 10 matches", "\u8d62\u5f97 10 \u573a\u5bf9\u5c40",
                10, wins,
            ),
            Achievement(
                "hot_streak", "\uD83D\uDD25",
                "Hot Streak", "\u8fde\u80dc\u52bf\u5934",
                "Win 3 matches in a row", "\u8fde\u80dc 3 \u573a",
                3, longestWin,
            ),
            Achievement(
                "unstoppable", "\u26A1",
                "Unstoppable", "\u52bf\u4e0d\u53ef\u6321",
                "Win 5 matches in a row", "\u8fde\u80dc 5 \u573a",
                5, longestWin,
            ),
            Achievement(
                "dominant", "\uD83D\uDCA5",
                "Dominant", "\u78be\u538b",
                "Win a match by 25+ points", "\u4ee5 25 \u5206\u4ee5\u4e0a\u7684\u4f18\u52bf\u83b7\u80dc",
                1, blowouts,
            ),
            Achievement(
                "shutout", "\uD83D\uDEE1\uFE0F",
                "Shutout", "\u96f6\u5c01",
                "Win holding opponents under 10", "\u5c06\u5bf9\u624b\u538b\u5728 10 \u5206\u4ee5\u5185\u83b7\u80dc",
                1, shutouts,
            ),
            Achievement(
                "flawless", "\uD83D\uDC8E",
                "Flawless", "\u5b8c\u7f8e\u65e0\u7455",
                "Win without conceding a point", "\u4e00\u5206\u4e0d\u5931\u5730\u83b7\u80dc",
                1, perfect,
            ),
            Achievement(
                "dralenex_hero", "\uD83D\uDE08",
                "Dralenex Hero", "Dralenex \u82f1\u96c4",
                "Win 10 Dralenex-only matches", "\u8d62\u5f97 10 \u573a\u300c\u4ec5 Dralenex\u300d\u5bf9\u5c40",
                10, dralenexWins,
            ),
            Achievement(
                "pyromaniac", "\uD83C\uDF0B",
                "Pyromaniac", "\u7eb5\u706b\u72c2",
                "Win 10 rounds with Let it Flame", "\u7528\u300cLet it Flame\u300d\u8d62\u5f97 10 \u5c40",
                10, flameCount,
            ),
        )
    }

    /**
     * Returns the longest run of consecutive wins in list order, or 0 for an empty list or a list
     * with no wins.
     */
    private fun longestStreak(records: List<MatchRecord>): Int {
        var best = 0
        var cur = 0
        for (r in records) {
            // A loss resets the current run while best keeps the maximum, so win, win, loss, win,
            // win, win yields 3.
            if (r.won) { cur += 1; best = maxOf(best, cur) } else { cur = 0 }
        }
        return best
    }
}
