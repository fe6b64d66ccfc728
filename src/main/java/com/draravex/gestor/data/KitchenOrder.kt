/*
 * Holds one kitchen order as a serializable value. Only orderId must be present when decoding,
 * because every other property has a default.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * A missing waitTimeSeconds decodes as 0, isUrgent as false and items as an empty list.
 */
@Serializable
data class KitchenOrder(
    val orderId: String,
    val orderNumber: Int? = null,
    val tableNumber: String? = null,
    val customerName: String? = null,
    val orderType: String? = null,
    val sentAt: String? = null,
    val waitTimeSeconds: Long = 0,
    val isUrgent: Boolean = false,
    val items: List<KitchenItem> = emptyList()
)
