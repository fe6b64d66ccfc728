package com.draravex.gestor.feature.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.money
import com.draravex.gestor.data.OrderItemResponse
import com.draravex.gestor.ui.components.MoneyText
import com.draravex.gestor.ui.components.StatusPill

// One bill item row: quantity controls, name, modifiers, status and price.
@Composable
private fun BillLine(
    item: OrderItemResponse,
    enabled: Boolean,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onCancelSent: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only PENDING items can change quantity. Other statuses show the count alone.
        if (item.status == "PENDING") {
            TextButton(onClick = onDecrease, enabled = enabled) { Text("-") }
            Text("${item.quantity}x", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onIncrease, enabled = enabled) { Text("+") }
        } else {
            Text("${item.quantity}x", modifier = Modifier.padding(horizontal = 10.dp), style = MaterialTheme.typography.titleMedium)
        }
        // The name column takes the leftover width, so the pill and price keep their size and long
        // text is ellipsized.
        Column(Modifier.weight(1f)) {
            Text(item.menuItemName ?: "Item", style = MaterialTheme.typography.bodyLarge,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (item.modifiers.isNotEmpty()) {
                // Modifiers without a name are dropped. If every name is null, an empty line is
                // still shown.
                val extras = item.modifiers.mapNotNull { it.modifierName }.joinToString(", ")
                Text(extras, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Items with a null status show no pill.
        item.status?.let { StatusPill(it) }
        MoneyText(money(item.totalPrice), size = 13)
        // Cancelling is offered only for items with a known status other than PENDING or SERVED.
        // Null-status rows get no button.
        if (item.status != null && item.status != "PENDING" && item.status != "SERVED") {
            TextButton(onClick = onCancelSent, enabled = enabled) { Text("Cancelar") }
        }
    }
}
