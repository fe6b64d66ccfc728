package com.draravex.gestor.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The identity provider's token endpoint answer; expiresIn is in seconds. */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 3600,
)
