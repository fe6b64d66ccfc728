/*
 * Serializable payment record: method and amount are required, while tip, room and guest default
 * to null.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRequest(
    val method: String,
    val amount: Double,
    val tipAmount: Double? = null,
    val roomNumber: String? = null,
    val guestName: String? = null
)
