package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Individual modifier option.
 * [priceAdjustment] is optional and defaults to null.
 */
@Serializable
data class Modifier(
    val id: String,
    val name: String,
    val priceAdjustment: Double? = null,
)
