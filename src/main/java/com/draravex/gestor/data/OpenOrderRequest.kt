package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/** Body of POST /api/orders; the customer and delivery fields are sent only when set. */
@Serializable
data class OpenOrderRequest(
    val tableId: String? = null,
    val orderType: String,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val deliveryCep: String? = null,
    val deliveryStreet: String? = null,
    val deliveryNumber: String? = null,
    val deliveryComplement: String? = null,
    val deliveryNeighborhood: String? = null,
    val deliveryCity: String? = null,
    val deliveryState: String? = null,
)
