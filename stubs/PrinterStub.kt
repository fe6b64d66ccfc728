// Stand-in for the network thermal printer (a device, not rebuilt): a TCP listener on 127.0.0.1 (9100 by default)
// that drops the ESC/POS control sequences the app sends (ESC @, GS V n), decodes the rest as ISO-8859-1 and appends
// it to `out` and to what received() returns.
package com.draravex.gestor.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class PrinterStub(private val out: File = File("target/printer-out.txt")) {
    private var socket: ServerSocket? = null
    private val text = StringBuilder()
    val port: Int get() = checkNotNull(socket) { "not started" }.localPort

    fun start(port: Int = 9100): PrinterStub {
        val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        socket = server
        thread(isDaemon = true, name = "printer-stub") {
            while (!server.isClosed) {
                val conn = runCatching { server.accept() }.getOrNull() ?: break
                // One job per connection: the app writes the whole receipt and closes.
                runCatching { conn.use { it.soTimeout = 5000; receive(it.getInputStream().readBytes()) } }
            }
        }
        return this
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    @Synchronized
    fun received(): String = text.toString()

    @Synchronized
    private fun receive(bytes: ByteArray) {
        val kept = ByteArrayOutputStream()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt() and 0xFF
            val next = bytes.getOrNull(i + 1)?.toInt()
            when {
                b == 0x1B && next == 0x40 -> i += 2 // ESC @ (init)
                b == 0x1D && next == 0x56 -> i += 3 // GS V n (cut)
                else -> { kept.write(b); i++ }
            }
        }
        val s = kept.toByteArray().toString(Charsets.ISO_8859_1)
        text.append(s)
        out.parentFile?.mkdirs()
        out.appendText(s)
    }
}
