/*
 * Serializable record of a restaurant's id, name and active flag.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * A missing active field, whether at construction or when decoding, becomes true.
 */
@Serializable
data class RestaurantSummary(
    val id: String,
    val name: String,
    val active: Boolean = true,
)
