package com.draravex.gestor.core

/** Entra (Microsoft Entra External ID) Authorization Code + PKCE constants. */
object OidcConfig {
    // App (public) client id.
    const val CLIENT_ID = "YOUR_CLIENT_ID"

    // Redirect URI handled by MainActivity.
    const val REDIRECT_URI = "com.draravex.gestor://auth"

    // The API's default scope plus the OpenID scopes.
    // offline_access returns a refresh token.
    const val SCOPE =
        "api://YOUR_API_CLIENT_ID/.default openid profile offline_access"

    /**
     * AUTHORIZE_URL and TOKEN_URL are built from AppConfig.oidcAuthority, which defaults to this.
     * Changing it moves both endpoints.
     */
    const val AUTHORITY = "https://login.example/YOUR_TENANT_ID"

    /** Entra tenant id (the authority segment). */
    const val TENANT_ID = "YOUR_TENANT_ID"

    val AUTHORIZE_URL get() = "${AppConfig.oidcAuthority}/oauth2/v2.0/authorize"
    val TOKEN_URL get() = "${AppConfig.oidcAuthority}/oauth2/v2.0/token"

    // The API's app client id.
    const val API_CLIENT_ID = "YOUR_API_CLIENT_ID"
}
