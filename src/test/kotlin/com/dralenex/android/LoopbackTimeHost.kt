package com.dralenex.android

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.runner.notification.RunListener

/**
 * Run listener (surefire's `listener` property): a time host on the loopback interface for
 * BirthdaySeasonGate, so runs and tests ask this machine, never the internet. Every request is
 * answered with the Date [DATE], which lies outside the birthday season (May 1-9).
 */
class LoopbackTimeHost : RunListener() {
    init { start() }

    companion object {
        const val DATE = "Fri, 16 Jan 2026 12:00:00 GMT"

        @Synchronized
        fun start() {
            if (System.getProperty("dralenex.timeHost.started") != null) return
            val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            thread(isDaemon = true, name = "loopback-time-host") {
                while (true) server.accept().use { s ->
                    val input = s.getInputStream().bufferedReader()
                    while (!input.readLine().isNullOrEmpty()) Unit
                    s.getOutputStream().write(
                        "HTTP/1.1 204 No Content\r\nDate: $DATE\r\nConnection: close\r\n\r\n".toByteArray()
                    )
                }
            }
            System.setProperty("dralenex.timeHosts", "http://127.0.0.1:${server.localPort}/")
            System.setProperty("dralenex.timeHost.started", "true")
        }
    }
}
