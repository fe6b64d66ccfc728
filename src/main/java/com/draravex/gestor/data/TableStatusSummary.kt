/*
 * Serializable table counts: a total plus per-status integers, defaulting to zero and an empty
 * map.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class TableStatusSummary(val total: Int = 0, val byStatus: Map<String, Int> = emptyMap())
