package com.draravex.gestor.feature.tables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.elapsedLabel
import com.draravex.gestor.core.elapsedSeverity
import com.draravex.gestor.core.money
import com.draravex.gestor.core.parseBackendInstant
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.EditorialCard
import com.draravex.gestor.ui.components.MoneyText
import com.draravex.gestor.ui.components.StatusPill
import kotlinx.datetime.Instant

// One table card in the tables grid, with its number, capacity, status and elapsed timers.
@Composable
private fun TableCell(table: RestaurantTable, order: OrderResponse?, oldestPending: Instant?, now: Instant, selected: Boolean, onClick: () -> Unit) {
    // The fixed height keeps every cell the same size whether it shows timers or the one-line area
    // label.
    EditorialCard(
        modifier = Modifier.height(180.dp).clickable(onClick = onClick),
        containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(table.number, style = MaterialTheme.typography.headlineMedium)
                // The weighted spacer pushes the capacity to the right edge of the row.
                Spacer(Modifier.weight(1f))
                table.capacity?.let {
                    // A capacity of 4 shows as "4p". Nothing is shown when capacity is null.
                    Text("${it}p", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            StatusPill(table.status)
            if (order != null) {
                val sittingSince = order.openedAt.parseBackendInstant()
                // Seating time passes explicit thresholds 45 and 90, while the kitchen timer below
                // relies on elapsedSeverity's defaults.
                LabeledTimer("Sentados", elapsedLabel(sittingSince, now), elapsedSeverity(sittingSince, now, 45, 90))
                // The kitchen timer appears only when a pending item exists, so a table whose
                // order is fully served shows just the seating timer.
                oldestPending?.let { pending ->
                    LabeledTimer("Cozinha", elapsedLabel(pending, now), elapsedSeverity(pending, now))
                }
                MoneyText(order.total.money(), fontSize = 13, bold = true)
            } else {
                // Free tables fall back from area name to table name, then "-".
                Text(
                    table.areaName ?: table.name ?: "-",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
