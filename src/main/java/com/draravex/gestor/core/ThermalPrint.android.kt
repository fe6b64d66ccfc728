package com.draravex.gestor.core

import java.net.InetSocketAddress
import java.net.Socket
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Android (APK): térmica de rede via socket TCP cru (ESC/POS). */
val thermalPrintSupported: Boolean = true

/**
 * Returns null on success, or an error message on failure.
 */
suspend fun thermalPrint(host: String, port: Int, document: String): String? =
    withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 4000)
                socket.getOutputStream().run {
                    write(byteArrayOf(0x1B, 0x40))            // ESC @ — init
                    // ISO-8859-1 writes one byte per char, and chars it cannot map become '?'.
                    write(document.toByteArray(Charsets.ISO_8859_1))
                    write("\n\n\n\n".toByteArray())           // avança o papel
                    write(byteArrayOf(0x1D, 0x56, 0x00))      // GS V — corta papel (se houver)
                    flush()
                }
            }
            null
        } catch (e: Exception) {
            e.message ?: "Falha ao conectar na impressora"
        }
    }
