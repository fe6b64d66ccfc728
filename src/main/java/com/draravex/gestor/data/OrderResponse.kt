/*
 * Holds one order as kotlinx.serialization decodes it; only id, orderNumber, orderType and status
 * are required, and every other field becomes null when it is absent.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Status, orderType and source stay raw strings, so no fixed set of values is enforced here; money
 * amounts are plain Doubles and are not rounded.
 */
@Serializable
data class OrderResponse(
    val id: String,
    val orderNumber: Int,
    val tableId: String? = null,
    val tableNumber: String? = null,
    val customerName: String? = null,
    val orderType: String,
    val status: String,
    val source: String? = null,
    val externalRef: String? = null,
    val deliveryFee: Double? = null,
    val covers: Int? = null,
    val subtotal: Double? = null,
    val discountAmount: Double? = null,
    val discountPercent: Double? = null,
    val total: Double? = null,
    val tipAmount: Double? = null,
    val paidAmount: Double? = null,
    val remainingBalance: Double? = null,
    val openedBy: String? = null,
    val closedBy: String? = null,
    val openedAt: String? = null,
    val closedAt: String? = null
)
