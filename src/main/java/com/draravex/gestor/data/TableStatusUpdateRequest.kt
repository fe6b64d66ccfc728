/*
 * Serializable payload carrying one status string for updating a table.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class TableStatusUpdateRequest(
    val status: String
)
