/*
 * Serializable position and shape for a table; every field defaults to null.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class TablePositionRequest(
    val posX: Double? = null,
    val posY: Double? = null,
    val shape: String? = null,
)
