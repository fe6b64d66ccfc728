package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/** Body of PUT /api/orders/{id}/items/{itemId}/quantity. */
@Serializable
data class UpdateQuantityRequest(val quantity: Int)
