/*
 * Holds five ImageVector references from the Material icons library, each created when the object
 * is first accessed. The list glyph comes from the auto-mirrored set, so it flips in right-to-left
 * layouts, while the other four glyphs stay as drawn.
 */
package com.draravex.gestor.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar and rail glyphs, one per tab. */
object NavIcons {
    val queue: ImageVector = Icons.AutoMirrored.Filled.List
    val kitchen: ImageVector = Icons.Filled.Notifications
    val newOrder: ImageVector = Icons.Filled.AddCircle
    val tables: ImageVector = Icons.Filled.Home
    val conta: ImageVector = Icons.Filled.ShoppingCart
}
