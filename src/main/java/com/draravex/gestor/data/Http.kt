package com.draravex.gestor.data

import com.draravex.gestor.core.AppConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/**
 * JSON config compartilhada — `explicitNulls = false` omite campos null
 * do wire body; chaves desconhecidas na resposta são ignoradas.
 */
@OptIn(ExperimentalSerializationApi::class)
private fun defaultJson() = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * HttpClient central. Auth + tenancy injetados como default headers via
 * `AppConfig`.
 *
 * Quando [authService] é fornecido, o plugin `HttpSend` intercepta
 * respostas 401 e, havendo refresh token, tenta `tryRefresh()` e refaz
 * a request uma única vez com o novo access token. Se o refresh falha,
 * propaga o 401 ao consumidor original.
 */
fun buildHttpClient(authService: AuthService? = null): HttpClient {
    val client = HttpClient(httpEngine()) {
        install(ContentNegotiation) { json(defaultJson()) }
        install(HttpTimeout) {
            // Caps the whole request at 30 s and connection setup at 10 s.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
        defaultRequest {
            url(AppConfig.apiBaseUrl)
            contentType(ContentType.Application.Json)
            // Lido a cada request (não no build). Sem token a request
            // segue sem header Authorization.
            AppConfig.bearerToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Same per-request rule as the bearer: a null tenant or restaurant id drops that
            // header.
            AppConfig.tenantId?.let { header("X-Tenant-Id", it) }
            AppConfig.restaurantId?.let { header("X-Restaurant-Id", it) }
        }
    }

    if (authService != null) {
        // HttpSend is installed by default, so the interceptor attaches after the client is built.
        client.plugin(HttpSend).intercept { request ->
            val call = execute(request)
            // Uma única nova tentativa; um segundo 401 volta direto ao
            // chamador.
            if (call.response.status != HttpStatusCode.Unauthorized) return@intercept call
            // Without a refresh token, the original 401 goes back untouched.
            if (AppConfig.refreshToken == null) return@intercept call
            // The retry reads the new bearer from AppConfig.bearerToken, so it only proceeds after
            // a successful refresh.
            if (!authService.tryRefresh()) return@intercept call
            // Troca o bearer no próprio request builder e reenvia.
            request.headers.remove(HttpHeaders.Authorization)
            // If no bearer is set after the refresh, the retry is sent without Authorization.
            AppConfig.bearerToken?.let { request.headers.append(HttpHeaders.Authorization, "Bearer $it") }
            execute(request)
        }
    }

    return client
}

/**
 * Sem auth — mesmas regras de timeout/JSON, mas sem o `defaultRequest`
 * que define base URL e injeta `Authorization` e headers de tenancy.
 */
fun buildAuthHttpClient(): HttpClient = HttpClient(httpEngine()) {
    // With no base URL set here, each call must give a full URL.
    install(ContentNegotiation) { json(defaultJson()) }
    install(HttpTimeout) {
        requestTimeoutMillis = 30_000
        connectTimeoutMillis = 10_000
    }
}
