package com.draravex.gestor.core

import android.content.Intent
import android.net.Uri

val oidcRedirectUri: String = OidcConfig.REDIRECT_URI

/**
 * Authorization Code + PKCE on Android through the system browser; the redirect
 * comes back through MainActivity.
 */
val oidcSignInSupported: Boolean = true

fun openAuthorizeUrl(url: String): Boolean {
    // NEW_TASK is required because startActivity runs on the application context. Any failure,
    // such as no app handling the URL, returns false instead of throwing.
    return try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AndroidAppContext.app.startActivity(intent)
        true
    } catch (_: Throwable) { false }
}
