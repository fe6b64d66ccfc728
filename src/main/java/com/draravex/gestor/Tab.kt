/*
 * Lists the five app tabs, each pairing a label with an icon, with composables drawing a tab's
 * icon and label.
 */
package com.draravex.gestor

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.draravex.gestor.ui.components.NavIcons

internal enum class Tab(val label: String, val icon: ImageVector) {
    QUEUE("Fila", NavIcons.queue),
    KITCHEN("Cozinha", NavIcons.kitchen),
    NEW_ORDER("Novo", NavIcons.newOrder),
    TABLES("Mesas", NavIcons.tables),
    CONTA("Conta", NavIcons.conta),
}

/**
 * Null content description: screen readers skip this icon.
 */
@Composable
internal fun TabGlyph(t: Tab) = Icon(t.icon, contentDescription = null)

@Composable
internal fun TabLabel(t: Tab) = Text(t.label)
