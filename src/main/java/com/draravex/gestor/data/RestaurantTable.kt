/*
 * Holds one restaurant table as a serializable record: only id, number and status are required,
 * and every other property defaults to null.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Because the optional properties have defaults, input that omits them still decodes, leaving them
 * null.
 */
@Serializable
data class RestaurantTable(
    val id: String,
    val number: String,
    val name: String? = null,
    val areaId: String? = null,
    val areaName: String? = null,
    val capacity: Int? = null,
    val status: String,
    val currentOrderId: String? = null,
    val posX: Double? = null,
    val posY: Double? = null,
    val shape: String? = null
)
