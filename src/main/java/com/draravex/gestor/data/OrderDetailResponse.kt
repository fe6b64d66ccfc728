/*
 * Holds one order's identity, status, money figures, waiver flags and line items as a
 * kotlinx.serialization data class.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, orderNumber, orderType and status must be present; any other missing key
 * becomes null, or an empty list for items.
 */
@Serializable
data class OrderDetailResponse(
    val id: String,
    val orderNumber: Int,
    val tableNumber: String? = null,
    val orderType: String,
    val status: String,
    val customerName: String? = null,
    val subtotal: Double? = null,
    val discountAmount: Double? = null,
    val discountPercent: Double? = null,
    val total: Double? = null,
    val serviceChargePercent: Double? = null,
    val serviceChargeAmount: Double? = null,
    val serviceChargeWaived: Boolean? = null,
    val couvertAmount: Double? = null,
    val couvertWaived: Boolean? = null,
    val tipAmount: Double? = null,
    val paidAmount: Double? = null,
    val remainingBalance: Double? = null,
    val openedAt: String? = null,
    val items: List<OrderItemResponse> = emptyList()
)
