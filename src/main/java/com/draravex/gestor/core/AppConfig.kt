package com.draravex.gestor.core

import com.russhwolf.settings.Settings

/**
 * Persisted runtime config (API base URL, tokens, ids, printer). Backed by
 * multiplatform Settings.
 */
object AppConfig {
    private val settings: Settings = Settings()

    var apiBaseUrl: String
        get() = settings.getString("api_base_url", "https://backoffice.example")
        set(value) = settings.putString("api_base_url", value.trimEnd('/'))

    // Identity provider authority (sign-in); OidcConfig's by default.
    var oidcAuthority: String
        get() = settings.getString("oidc_authority", OidcConfig.AUTHORITY)
        set(value) = settings.putString("oidc_authority", value.trimEnd('/'))

    // ViaCEP address for the CEP look-up.
    var cepBaseUrl: String
        get() = settings.getString("cep_base_url", "https://viacep.com.br")
        set(value) = settings.putString("cep_base_url", value.trimEnd('/'))

    /**
     * Assigning null removes the key rather than storing anything. The nullable properties below
     * follow the same rule.
     */
    var bearerToken: String?
        get() = settings.getStringOrNull("bearer_token")
        set(value) = if (value == null) settings.remove("bearer_token")
        else settings.putString("bearer_token", value)

    // Refresh token + access-token expiry.
    var refreshToken: String?
        get() = settings.getStringOrNull("refresh_token")
        set(value) = if (value == null) settings.remove("refresh_token")
        else settings.putString("refresh_token", value)

    /**
     * Null means no expiry has been recorded. The unit is whatever the writer stores.
     */
    var tokenExpiresAt: Long?
        get() = settings.getLongOrNull("token_expires_at")
        set(value) = if (value == null) settings.remove("token_expires_at")
        else settings.putLong("token_expires_at", value)

    // PKCE verifier held across the external browser redirect.
    var pendingCodeVerifier: String?
        get() = settings.getStringOrNull("pending_code_verifier")
        set(value) = if (value == null) settings.remove("pending_code_verifier")
        else settings.putString("pending_code_verifier", value)

    // OAuth "state" held across the auth redirect.
    var pendingAuthState: String?
        get() = settings.getStringOrNull("pending_auth_state")
        set(value) = if (value == null) settings.remove("pending_auth_state")
        else settings.putString("pending_auth_state", value)

    // Last crash message captured on a previous run.
    var lastCrash: String?
        get() = settings.getStringOrNull("last_crash")
        set(value) = if (value == null) settings.remove("last_crash") else settings.putString("last_crash", value)

    fun clearLastCrash() {
        lastCrash = null
    }

    // Tenant id + restaurant id, known after sign-in.
    var tenantId: String?
        get() = settings.getStringOrNull("tenant_id")
        set(value) = if (value == null) settings.remove("tenant_id") else settings.putString("tenant_id", value)

    /**
     * Cleared independently of tenantId; nulling one leaves the other in place.
     */
    var restaurantId: String?
        get() = settings.getStringOrNull("restaurant_id")
        set(value) = if (value == null) settings.remove("restaurant_id") else settings.putString("restaurant_id", value)

    // Cozinha/conta printer config. A blank host clears it.
    var printerHost: String?
        get() = settings.getStringOrNull("printer_host")
        set(value) = if (value.isNullOrBlank()) settings.remove("printer_host") else settings.putString("printer_host", value.trim())

    /**
     * Defaults to 9100 when unset. Any Int is stored without a range check.
     */
    var printerPort: Int
        get() = settings.getInt("printer_port", 9100)
        set(value) = settings.putInt("printer_port", value)
}
