/*
 * Persists the match history as a JSON array string in private SharedPreferences, next to a flame
 * counter stored under its own key. record reads the current list through all, prepends the new
 * match, trims to the cap and rewrites the whole array, so every write is a full
 * read-modify-write. all parses the stored string back into records sorted newest first, and
 * summary relies on that ordering to compute the current streak.
 */
package com.dralenex.android.profile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences-backed match history, capped at MAX_RECORDS. */
object MatchHistoryStore {
    private const val PREFS_NAME = "dralenex.prefs"
    private const val KEY = "dralenex.matchHistory.v1"
    private const val FLAME_KEY = "dralenex.flameCount.v1"
    private const val MAX_RECORDS = 100

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun flameCount(context: Context): Int = prefs(context).getInt(FLAME_KEY, 0)

    fun incrementFlameCount(context: Context) {
        // Reads the current value and writes that value plus one; apply commits the change
        // asynchronously.
        prefs(context).edit().putInt(FLAME_KEY, flameCount(context) + 1).apply()
    }

    fun all(context: Context): List<MatchRecord> {
        // With no stored value the result is an empty list, and any parsing failure below also
        // yields an empty list instead of throwing.
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i -> arr.getJSONObject(i).let {
                // Missing fields fall back to 0 or false, except target, which defaults to 50.
                MatchRecord(
                    endedAt = it.optLong("endedAt"),
                    won = it.optBoolean("won"),
                    myScore = it.optInt("myScore"),
                    oppScore = it.optInt("oppScore"),
                    target = it.optInt("target", 50),
                    dralenexOnly = it.optBoolean("dralenexOnly", false),
                    online = it.optBoolean("online", false),
                )
            } }.sortedByDescending { it.endedAt }
        } catch (e: Throwable) { emptyList() }
    }

    fun record(context: Context, match: MatchRecord) {
        val current = all(context).toMutableList()
        // Newest first, capped to MAX_RECORDS.
        current.add(0, match)
        // With 100 records already stored, the new match makes 101, and the last entry in sorted
        // order is dropped.
        val trimmed = current.take(MAX_RECORDS)

        val arr = JSONArray()
        for (r in trimmed) {
            arr.put(JSONObject().apply {
                put("endedAt", r.endedAt)
                put("won", r.won)
                put("myScore", r.myScore)
                put("oppScore", r.oppScore)
                put("target", r.target)
                put("dralenexOnly", r.dralenexOnly)
                put("online", r.online)
            })
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).remove(FLAME_KEY).apply()
    }

    /** Convenience summary of the match history. */
    fun summary(context: Context): MatchStatsSummary {
        val records = all(context)
        val played = records.size
        val won = records.count { it.won }
        // The largest winning margin, or 0 when there are no wins.
        val bestMargin = records.filter { it.won }.maxOfOrNull { it.myScore - it.oppScore } ?: 0
        var streak = 0
        records.firstOrNull()?.let {
            val newestWon = it.won
            // Counts consecutive results that match the newest one, so three recent losses give
            // -3, and an empty history leaves 0.
            for (r in records) if (r.won == newestWon) streak++ else break
            if (!newestWon) streak = -streak
        }
        return MatchStatsSummary(played, won, bestMargin, streak)
    }
}
