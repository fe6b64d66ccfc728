/*
 * Holds one kitchen order line as an immutable serializable value, where only itemId and name must
 * be supplied.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults: null, quantity 1, no allergen, or no
 * modifiers.
 */
@Serializable
data class KitchenItem(
    val itemId: String,
    val orderId: String? = null,
    val orderNumber: Int? = null,
    val name: String,
    val quantity: Int = 1,
    val status: String? = null,
    val course: String? = null,
    val notes: String? = null,
    val hasAllergen: Boolean = false,
    val modifiers: List<String> = emptyList(),
    val sentAt: String? = null,
)
