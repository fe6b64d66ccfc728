/*
 * Wraps one required reason string; decoding fails when it is absent.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class ReasonRequest(
    val reason: String
)
