/*
 * Carries one serialized payment record; every field defaults to null, so keys absent from the
 * input decode without error.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentResponse(
    val id: String? = null,
    val method: String? = null,
    val amount: Double? = null,
    val tipAmount: Double? = null,
    val changeAmount: Double? = null,
    val roomNumber: String? = null,
    val guestName: String? = null,
    val paidAt: String? = null,
    val processedBy: String? = null
)
