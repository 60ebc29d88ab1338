package com.dralenex.android.multiplayer

import java.net.Socket

/** Test helper: runs stubs/photon/relay.py on a free loopback port and points the stand-in library at it. */
class Relay : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/photon/relay.py", "127.0.0.1:0").start()
    val address: String = process.inputStream.bufferedReader().readLine().removePrefix("listening ")

    init {
        System.setProperty("dralenex.photon.relay", address)
    }

    fun client() = RelayClient(address)

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Test helper: another participant in a room, speaking the relay's line protocol over a plain socket. */
class RelayClient(address: String) : AutoCloseable {
    private val socket = Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
        .apply { soTimeout = 5000 }
    private val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
    private val writer = socket.getOutputStream().writer(Charsets.UTF_8)

    fun send(vararg fields: String) {
        writer.write(fields.joinToString("\t") { it.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n") } + "\n")
        writer.flush()
    }

    /** Fields after the type of the next line of [type] (lines of other types are skipped). */
    fun next(type: String): List<String> {
        while (true) {
            val fields = reader.readLine().split('\t').map { f ->
                Regex("""\\(.)""").replace(f) { m -> mapOf("t" to "\t", "n" to "\n")[m.groupValues[1]] ?: m.groupValues[1] }
            }
            if (fields[0] == type) return fields.drop(1)
        }
    }

    override fun close() = socket.close()
}
