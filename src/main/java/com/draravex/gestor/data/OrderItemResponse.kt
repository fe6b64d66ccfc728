/*
 * Holds one order item, with its modifiers and timestamps kept as plain strings, for
 * kotlinx.serialization.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; absent fields become null, quantity 1 or
 * no modifiers.
 */
@Serializable
data class OrderItemResponse(
    val id: String,
    val menuItemId: String? = null,
    val menuItemName: String? = null,
    val stationName: String? = null,
    val status: String? = null,
    val course: String? = null,
    val quantity: Int = 1,
    val unitPrice: Double? = null,
    val totalPrice: Double? = null,
    val notes: String? = null,
    val isCourtesy: Boolean? = null,
    val modifiers: List<OrderItemModifierResponse> = emptyList(),
    val sentAt: String? = null,
    val readyAt: String? = null,
    val servedAt: String? = null
)
