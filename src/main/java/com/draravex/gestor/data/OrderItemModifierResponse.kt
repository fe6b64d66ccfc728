/*
 * Serializable modifier record whose fields all default to null when missing from the input.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemModifierResponse(
    val id: String? = null,
    val modifierName: String? = null,
    val priceAdjustment: Double? = null
)
