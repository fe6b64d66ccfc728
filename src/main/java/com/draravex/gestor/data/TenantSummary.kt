/*
 * Serializable tenant record: id and name are required, the rest default to null.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class TenantSummary(
    val id: String,
    val name: String,
    val slug: String? = null,
    val plan: String? = null,
    val status: String? = null
)
