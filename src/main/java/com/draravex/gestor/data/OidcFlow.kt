/*
 * Runs a browser-based authorization-code login with PKCE and exposes progress and failure as
 * state flows. begin stores a fresh verifier and state in AppConfig and opens the authorize URL.
 * complete takes the redirect URI, reads those values back, checks the response, exchanges the
 * code through AuthService, persists the tokens and signs the SessionManager in. The pending
 * values live in AppConfig between the two calls, so complete does nothing unless begin ran first,
 * and cancel and each completed attempt clear them.
 */
package com.draravex.gestor.data

import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.core.OidcConfig
import com.draravex.gestor.core.Pkce
import com.draravex.gestor.core.oidcRedirectUri
import com.draravex.gestor.core.openAuthorizeUrl
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Conduz o login por authorization-code + PKCE.
 *
 * begin()  → gera verifier/challenge/state, guarda verifier e state e abre
 *            o authorize no navegador do sistema.
 * complete(url) → chamado ao receber o redirecionamento: valida o state,
 *            troca o código pelo access token e entra. Erros do IdP ou
 *            respostas inválidas viram mensagem em [error].
 */
class OidcFlow(
    private val auth: AuthService,
    private val session: SessionManager,
) {
    /**
     * True from a successful browser launch until complete or cancel, and throughout the token
     * exchange.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun begin() {
        _error.value = null
        val verifier = Pkce.randomToken()
        // The state is the first 16 characters of a second fresh token, while the verifier keeps
        // its full token.
        val state = Pkce.randomToken().take(16)
        AppConfig.pendingCodeVerifier = verifier
        AppConfig.pendingAuthState = state
        val url = URLBuilder(OidcConfig.AUTHORIZE_URL).apply {
            parameters.append("client_id", OidcConfig.CLIENT_ID)
            parameters.append("response_type", "code")
            parameters.append("response_mode", "query")
            parameters.append("redirect_uri", oidcRedirectUri)
            parameters.append("scope", OidcConfig.SCOPE)
            parameters.append("state", state)
            parameters.append("code_challenge", Pkce.challengeS256(verifier))
            parameters.append("code_challenge_method", "S256")
            parameters.append("prompt", "select_account")
        }.buildString()
        // busy is raised only once the browser actually opened. On failure the pending values are
        // cleared, so a stray redirect is later ignored by complete's early return.
        if (openAuthorizeUrl(url)) {
            _busy.value = true
        } else {
            clearPending()
            _error.value = "Login Microsoft não está disponível nesta plataforma."
        }
    }

    fun cancel() {
        clearPending()
        _busy.value = false
    }

    suspend fun complete(redirectUri: String) {
        // With no pending verifier (never begun, cancelled or already completed), the redirect is
        // silently ignored.
        val verifier = AppConfig.pendingCodeVerifier ?: return
        val expectedState = AppConfig.pendingAuthState
        _busy.value = true
        try {
            val params = Url(redirectUri).parameters
            params["error"]?.let { code ->
                throw AuthException(params["error_description"] ?: "Autenticação recusada ($code).")
            }
            val code = params["code"] ?: throw AuthException("Resposta de autenticação sem código.")
            // The state is compared only when one was stored.
            if (expectedState != null && params["state"] != expectedState) {
                throw AuthException("Resposta de autenticação inválida (state divergente).")
            }
            val tokens = auth.exchangeCode(code, verifier)
            auth.persist(tokens)
            session.signInWithToken(tokens.accessToken)
            _error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _error.value = e.message ?: "Falha no login."
        } finally {
            // Runs on success and failure alike, so each verifier serves a single exchange.
            clearPending()
            _busy.value = false
        }
    }

    private fun clearPending() {
        AppConfig.pendingCodeVerifier = null
        AppConfig.pendingAuthState = null
    }
}
