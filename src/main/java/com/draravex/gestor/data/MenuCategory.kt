/*
 * Holds a serializable menu category that can nest child categories in a tree, with an optional
 * parent id and sort order.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be left out of serialized input, and decoding then uses those
 * defaults.
 */
@Serializable
data class MenuCategory(
    val id: String,
    val name: String,
    val parentId: String? = null,
    val sortOrder: Int? = null,
    val active: Boolean = true,
    val children: List<MenuCategory> = emptyList()
)
