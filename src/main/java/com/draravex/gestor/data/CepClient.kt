package com.draravex.gestor.data

import com.draravex.gestor.core.AppConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

/**
 * Cliente mínimo do ViaCEP (`{AppConfig.cepBaseUrl}/ws/{cep}/json/`). Não retenta; uma resposta
 * com `erro` verdadeiro é tratada como "sem endereço".
 */
class CepClient(private val client: HttpClient = defaultCepClient()) {

    /** Resolve um CEP (só dígitos), ou null se não existe, vem sem cidade ou a consulta falhou. */
    suspend fun lookup(cepDigits: String): CepAddress? =
        runCatching {
            // The CEP is put into the path as given, so callers must pass digits only.
            val response = client.prepareGet("${AppConfig.cepBaseUrl}/ws/$cepDigits/json/").execute()
            if (!response.status.isSuccess()) {
                return@runCatching null
            }
            val body = response.body<ViaCepResponse>()
            // A success status can still carry erro for an unknown CEP, so it is checked
            // separately.
            if (body.erro == true) {
                return@runCatching null
            }
            val city = body.localidade
            // An address without a city counts as not found; the other fields default to empty
            // strings.
            if (city.isNullOrBlank()) {
                return@runCatching null
            }
            CepAddress(
                street = body.logradouro.orEmpty(),
                neighborhood = body.bairro.orEmpty(),
                city = city,
                state = body.uf.orEmpty(),
            )
        }.getOrNull()
}

/** Sem auth nem base URL: a chamada leva o endereço completo. */
fun defaultCepClient(): HttpClient = buildAuthHttpClient()

/** Resposta do ViaCEP; só os campos lidos por [CepClient]. */
@Serializable
data class ViaCepResponse(
    val logradouro: String? = null,
    val bairro: String? = null,
    val localidade: String? = null,
    val uf: String? = null,
    val erro: Boolean? = null,
)
