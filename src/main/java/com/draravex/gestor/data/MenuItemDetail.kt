package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Full detail of a single menu item including all linked modifier groups.
 */
@Serializable
data class MenuItemDetail(
    val id: String,
    val name: String,
    val price: Double,
    val modifierGroups: List<ModifierGroupDetail> = emptyList(),
)
