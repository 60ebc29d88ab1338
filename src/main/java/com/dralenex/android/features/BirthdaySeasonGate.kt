/*
 * Works out the current UTC month and day from a network-anchored clock, then uses it to decide
 * whether the birthday season is active and to withdraw a redeemed unlock outside the season. The
 * anchor comes from the HTTP Date header of the first host that answers, or from the device clock
 * if none does. Whichever anchor is found is cached for two minutes and shared by both public
 * checks.
 */
package com.dralenex.android.features

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Network-anchored UTC clock for birthday season checks.
 */
object BirthdaySeasonGate {
    const val BIRTHDAY_REDEEM_DIGITS = "0502"

    private const val CACHE_TTL_MS = 120_000L

    /**
     * English day and month names with a fixed GMT zone let HTTP Date headers parse the same on
     * any device locale.
     */
    private val rfc1123Formatter: SimpleDateFormat by lazy {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
    }

    /**
     * These three fields are written together on each refresh and read together on a cache hit.
     */
    @Volatile
    private var cachedAnchorDate: Date? = null
    @Volatile
    private var cachedAnchorFetchedAt: Date? = null
    @Volatile
    private var cachedAnchorUsedServerTime: Boolean = false

    private fun utcCalendar(): Calendar {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        return calendar
    }

    private fun utcMonthDay(date: Date): Pair<Int, Int> {
        val c = utcCalendar().apply { time = date }
        // Calendar.MONTH counts from zero, so January gives 0 + 1 = 1.
        return c.get(Calendar.MONTH) + 1 to c.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Any parse failure yields null, so the caller just moves on to the next host.
     */
    internal fun parseHTTPDate(s: String): Date? = try {
        rfc1123Formatter.parse(s)
    } catch (_: Throwable) {
        null
    }

    // Returns the parsed "Date" header of the first host that answers with one, or null.
    private suspend fun fetchHTTPServerDate(): Date? = withContext(Dispatchers.IO) {
        // The system property "dralenex.timeHosts" (comma-separated URLs) replaces these hosts;
        // runs and tests point it at this machine.
        val urls = System.getProperty("dralenex.timeHosts")?.split(',') ?: listOf(
            "https://www.apple.com",
            "https://www.google.com/generate_204",
        )
        // Hosts are tried in order; a connection error or a missing header moves on to the next
        // one.
        for (raw in urls) {
            val header = try {
                val conn = (URL(raw).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    useCaches = false
                }
                conn.connect()
                val h = conn.getHeaderField("Date")
                conn.disconnect()
                h
            } catch (_: Throwable) {
                null
            } ?: continue
            parseHTTPDate(header)?.let { return@withContext it }
        }
        null
    }

    private suspend fun anchorDateForSeasonCheck(): Pair<Date, Boolean> {
        val now = Date()
        val fetchedAt = cachedAnchorFetchedAt
        val cached = cachedAnchorDate
        // With a TTL of 120000 ms, a fetch at time t is reused at t + 119999 but refetched at t +
        // 120000; the cached instant is returned unchanged, not advanced.
        if (cached != null && fetchedAt != null &&
            now.time - fetchedAt.time < CACHE_TTL_MS
        ) {
            return cached to cachedAnchorUsedServerTime
        }
        val server = fetchHTTPServerDate()
        // The device-clock fallback is cached too, so a failed lookup is not retried for two
        // minutes.
        val anchor = server ?: Date()
        val usedServer = server != null
        cachedAnchorDate = anchor
        // The timestamp is taken before the network call, so a slow fetch shortens the cache
        // window.
        cachedAnchorFetchedAt = now
        cachedAnchorUsedServerTime = usedServer
        return anchor to usedServer
    }

    suspend fun isBirthdaySeasonNow(): Boolean {
        val (anchor, _) = anchorDateForSeasonCheck()
        val (month, day) = utcMonthDay(anchor)
        return BirthdayModeSeason.isWithinSeason(month, day)
    }

    /**
     * Returns true only when outside the season and an unlock existed and was removed; otherwise
     * false.
     */
    suspend fun enforceBirthdayRedeemExpiry(context: Context): Boolean {
        val (anchor, _) = anchorDateForSeasonCheck()
        val (month, day) = utcMonthDay(anchor)
        if (BirthdayModeSeason.isWithinSeason(month, day)) return false
        if (!RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)) {
            return false
        }
        RedeemFeatureStore.removeUnlock(context, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)
        return true
    }
}
