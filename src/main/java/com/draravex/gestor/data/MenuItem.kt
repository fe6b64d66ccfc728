package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/** A menu item as listed by GET /api/menu/items/available. */
@Serializable
data class MenuItem(
    val id: String,
    val name: String,
    val price: Double,
    val categoryId: String? = null,
)
