package com.draravex.gestor.data

import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.core.OidcConfig
import com.draravex.gestor.core.oidcRedirectUri
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Troca o código do redirect por tokens e mantém a sessão renovada. O app é um cliente
 * público (PKCE): só `client_id`, sem segredo.
 */
class AuthService(private val client: HttpClient) {

    /**
     * Serializes refreshes so concurrent callers do not each spend the same refresh token; a
     * caller that waited reads the token its predecessor stored.
     */
    private val refreshMutex = Mutex()

    /** Troca o authorization code (vindo do redirect) pelo par de tokens. */
    suspend fun exchangeCode(code: String, codeVerifier: String): TokenResponse =
        tokenRequest(
            Parameters.build {
                append("client_id", OidcConfig.CLIENT_ID)
                append("grant_type", "authorization_code")
                append("code", code)
                append("redirect_uri", oidcRedirectUri)
                append("code_verifier", codeVerifier)
                append("scope", OidcConfig.SCOPE)
            },
        )

    /**
     * Renova o access token usando o refresh token. True se renovou; false se não há refresh
     * token ou a renovação falhou.
     */
    suspend fun tryRefresh(): Boolean = refreshMutex.withLock {
        // Without a refresh token there is nothing to send, so no request is made.
        val refreshToken = AppConfig.refreshToken ?: return@withLock false
        try {
            val tokens = tokenRequest(
                Parameters.build {
                    append("client_id", OidcConfig.CLIENT_ID)
                    append("grant_type", "refresh_token")
                    append("refresh_token", refreshToken)
                    append("scope", OidcConfig.SCOPE)
                },
            )
            persist(tokens)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    /** Guarda o par de tokens novo. O refresh token só é trocado se o IdP devolver um novo. */
    fun persist(tokens: TokenResponse) {
        AppConfig.bearerToken = tokens.accessToken
        // The identity provider may omit a new refresh token; the stored one is then kept.
        tokens.refreshToken?.let { AppConfig.refreshToken = it }
        // Absolute expiry in epoch seconds, e.g. now 1,700 plus expiresIn 3,600 gives 5,300.
        AppConfig.tokenExpiresAt = Clock.System.now().epochSeconds + tokens.expiresIn
    }

    private suspend fun tokenRequest(form: Parameters): TokenResponse {
        val response = client.submitForm(
            url = OidcConfig.TOKEN_URL,
            formParameters = form,
        )
        if (response.status.isSuccess()) {
            return response.body()
        }
        throw AuthException(friendlyError(response.bodyAsText()))
    }

    /**
     * Falls back to the generic message when the body is not JSON or lacks error_description.
     */
    private fun friendlyError(body: String): String =
        runCatching {
            Json { ignoreUnknownKeys = true }.parseToJsonElement(body).jsonObject["error_description"]
                ?.jsonPrimitive?.content
        }.getOrNull() ?: "Falha na autenticação com o Entra ID."
}
