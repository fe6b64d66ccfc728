/*
 * Serializable description of a named group of modifiers, with optional minimum and maximum
 * selection counts.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class ModifierGroupDetail(
    val id: String,
    val name: String,
    val minSelections: Int? = null,
    val maxSelections: Int? = null,
    val modifiers: List<Modifier> = emptyList(),
)
