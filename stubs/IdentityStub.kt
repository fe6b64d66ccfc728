// Stand-in for the identity provider (a sign-in service, not rebuilt): the authorization-code + PKCE (S256) and
// refresh-token flows the app's OidcFlow/AuthService use, under {authority}/oauth2/v2.0/authorize and .../token.
// Access tokens it issues are registered with the BackendStub, which accepts them until they expire.
package com.draravex.gestor.stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class IdentityStub(private val backend: BackendStub, var accessTokenSeconds: Long = 300, var defaultUser: String = "u-manager") {
    private class Grant(val user: String, val redirectUri: String, val challenge: String)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val server = StubServer(::handle)
    val authority: String get() = "http://127.0.0.1:${server.port}/idp"

    fun start(port: Int = 0): IdentityStub = apply { server.start(port) }
    fun stop() = server.stop()

    private fun handle(c: Call): Reply = when ("${c.method} ${c.path}") {
        "GET /idp/oauth2/v2.0/authorize" -> authorize(c.query)
        "POST /idp/oauth2/v2.0/token" -> token(form(c.body))
        else -> Reply(404)
    }

    /**
     * Unlike a real provider, no sign-in page is shown: the redirect with a code for login_hint or
     * defaultUser comes back at once, client_id is only checked for presence, and redirect_uri is
     * matched against no registered value.
     */
    private fun authorize(q: Map<String, String>): Reply {
        val redirect = q["redirect_uri"] ?: return error("invalid_request", "redirect_uri is required")
        fun back(vararg p: Pair<String, String?>) = Reply(302, location = redirect + (if ('?' in redirect) "&" else "?") +
            p.filter { it.second != null }.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, Charsets.UTF_8)}" })
        val challenge = q["code_challenge"]
        if (q["response_type"] != "code" || q["client_id"] == null || challenge == null || q["code_challenge_method"] != "S256") {
            return back("error" to "invalid_request", "error_description" to "response_type=code, client_id and an S256 code_challenge are required", "state" to q["state"])
        }
        val user = q["login_hint"] ?: defaultUser
        if (!backend.hasUser(user)) return back("error" to "access_denied", "error_description" to "unknown user $user", "state" to q["state"])
        val code = randomToken()
        codes[code] = Grant(user, redirect, challenge)
        return back("code" to code, "state" to q["state"])
    }

    private fun token(f: Map<String, String>): Reply {
        // Codes here never expire and the client_id of the token request is not checked, unlike a
        // real token endpoint.
        val user = when (f["grant_type"]) {
            "authorization_code" -> {
                // A code is spent by its first use, whether or not the exchange succeeds.
                val g = codes.remove(f["code"].orEmpty()) ?: return error("invalid_grant", "authorization code is unknown or already used")
                if (g.redirectUri != f["redirect_uri"]) return error("invalid_grant", "redirect_uri does not match the authorize request")
                if (s256(f["code_verifier"].orEmpty()) != g.challenge) return error("invalid_grant", "code_verifier does not match the code_challenge")
                g.user
            }
            "refresh_token" -> refreshTokens.remove(f["refresh_token"].orEmpty()) ?: return error("invalid_grant", "refresh token is unknown or already used")
            else -> return error("unsupported_grant_type", "grant_type ${f["grant_type"]} is not supported")
        }
        val access = randomToken()
        val refresh = randomToken()
        backend.acceptToken(access, user, System.currentTimeMillis() + accessTokenSeconds * 1000)
        refreshTokens[refresh] = user
        return Reply(200, jsonOf("access_token" to access, "refresh_token" to refresh, "expires_in" to accessTokenSeconds, "token_type" to "Bearer"))
    }

    private fun error(code: String, description: String) = Reply(400, jsonOf("error" to code, "error_description" to description))
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun s256(verifier: String) = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    private fun randomToken() = b64(ByteArray(32).also(random::nextBytes))
}
