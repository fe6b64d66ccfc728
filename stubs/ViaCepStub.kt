// Stand-in for the ViaCEP address look-up (GET /ws/{cep}/json/), answering from stubs/cep.json: a known CEP gives its
// address, an unknown one {"erro": true}, and anything that is not 8 digits a 400.
package com.draravex.gestor.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File

class ViaCepStub(data: File = File("stubs/cep.json")) {
    private val ceps = Json.parseToJsonElement(data.readText()).jsonObject
    private val server = StubServer { c ->
        val cep = Regex("/ws/([^/]*)/json/?").matchEntire(c.path)?.groupValues?.get(1)
        when {
            cep == null -> Reply(404)
            c.method != "GET" -> Reply(405)
            !cep.matches(Regex("\\d{8}")) -> Reply(400)
            else -> Reply(200, ceps[cep] ?: jsonOf("erro" to true))
        }
    }
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): ViaCepStub = apply { server.start(port) }
    fun stop() = server.stop()
}
