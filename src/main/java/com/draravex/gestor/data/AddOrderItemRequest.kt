package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Request body for adding an order item; notes, modifiers and skipKitchen may be omitted.
 */
@Serializable
data class AddOrderItemRequest(
    val menuItemId: String,
    val quantity: Int,
    val notes: String? = null,
    val modifiers: List<SelectedModifier> = emptyList(),
    /** true quando o item dispensa preparo na cozinha */
    val skipKitchen: Boolean? = null
)
