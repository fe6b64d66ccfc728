package com.draravex.gestor.core

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** PKCE com SHA-256 + Base64url, via java.security (Android). */
object Pkce {
    private val random = SecureRandom()

    /** Token aleatório urlsafe (32 bytes → ~43 chars). */
    fun randomToken(): String {
        val bytes = ByteArray(32).also(random::nextBytes)
        return bytes.toBase64Url()
    }

    /** code_challenge = base64url(sha256(verifier)) — método S256. */
    fun challengeS256(verifier: String): String {
        // The verifier is hashed as UTF-8 bytes, so it must match the string sent later.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray())
        return digest.toBase64Url()
    }

    /**
     * URL_SAFE swaps + and / for - and _, NO_PADDING drops '=', and NO_WRAP keeps the output on
     * one line.
     */
    private fun ByteArray.toBase64Url(): String =
        Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
