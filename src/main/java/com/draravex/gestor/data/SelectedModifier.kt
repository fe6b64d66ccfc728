/*
 * Serializable record naming one chosen modifier by its id.
 */
package com.draravex.gestor.data

import kotlinx.serialization.Serializable

@Serializable
data class SelectedModifier(val modifierId: String)
