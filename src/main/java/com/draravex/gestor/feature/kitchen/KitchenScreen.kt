/*
 * Renders the kitchen queue from the view model's order, loading, error and clock flows: three
 * totals at the top, then a spinner, an empty message or a lazy list of order cards. Each card
 * measures time since the order was sent against the same collected `now`, so all badges age
 * together. Urgent orders are always shown at danger severity. The buttons only pass item or order
 * ids to the view model; the screen keeps no state of its own and redraws from whatever the flows
 * emit next.
 */
package com.draravex.gestor.feature.kitchen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.ElapsedSeverity
import com.draravex.gestor.core.elapsedLabel
import com.draravex.gestor.core.elapsedSeverity
import com.draravex.gestor.core.parseBackendInstant
import com.draravex.gestor.data.KitchenOrder
import com.draravex.gestor.ui.components.EditorialCard
import com.draravex.gestor.ui.components.ElapsedBadge
import com.draravex.gestor.ui.components.EmptyState
import com.draravex.gestor.ui.components.ErrorBanner
import com.draravex.gestor.ui.components.KpiCard
import com.draravex.gestor.ui.components.Pill
import com.draravex.gestor.ui.components.StatusPill
import com.draravex.gestor.ui.components.TYPE_LABEL
import com.draravex.gestor.ui.theme.GestorColors
import kotlinx.datetime.Instant

/**
 * Statuses that still count as work to do: they feed the "Itens a preparar" total, decide which
 * items get the "Pronto" button, and set the threshold for the whole-order button. A null or any
 * other status is not matched.
 */
private val PENDING_ITEM = setOf("PENDING", "SENT", "PREPARING")

@Composable
fun KitchenScreen(viewModel: KitchenViewModel) {
    val orders by viewModel.orders.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    // Collected here so elapsed labels and severities recompute whenever the view model emits a
    // new time.
    val now by viewModel.now.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // For example, item statuses [PENDING, READY] in one order and [SENT, PREPARING, SERVED]
        // in another give 1 + 2 = 3.
        val pendingItems = orders.sumOf { o -> o.items.count { it.status in PENDING_ITEM } }
        // The minimum intrinsic height, together with fillMaxHeight on each card, makes all three
        // cards as tall as the tallest one.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KpiCard("Pedidos", orders.size.toString(), Modifier.weight(1f).fillMaxHeight())
            // The card is highlighted as soon as at least one order is urgent.
            KpiCard("Urgentes", orders.count { it.isUrgent }.toString(), Modifier.weight(1f).fillMaxHeight(), accent = orders.any { it.isUrgent })
            KpiCard("Itens a preparar", pendingItems.toString(), Modifier.weight(1f).fillMaxHeight())
        }

        // The `!!` is needed because a delegated property is not smart-cast after the null check.
        if (error != null) ErrorBanner(error!!)

        // Loading takes priority, so existing orders are hidden while a load is in progress.
        if (loading) {
            Column(modifier = Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { CircularProgressIndicator() }
        } else if (orders.isEmpty()) {
            EmptyState("Cozinha em dia", "Nenhum pedido aguardando preparo. Novos pedidos enviados à cozinha aparecem aqui na hora.")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by orderId keeps each card's composition tied to its order when the list
                // changes order. Two orders with the same id would break the lazy list.
                items(orders, key = { it.orderId }) { order -> KitchenOrderCard(order, now, viewModel) }
            }
        }
    }
}

@Composable
private fun KitchenOrderCard(order: KitchenOrder, now: Instant, viewModel: KitchenViewModel) {
    val sent = parseBackendInstant(order.sentAt)
    // Urgency overrides the time-based severity, so even a just-sent urgent order shows as danger.
    val severity = if (order.isUrgent) ElapsedSeverity.DANGER else elapsedSeverity(sent, now)

    EditorialCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    buildString {
                        // With number 42 and table 5 the header reads "#42  -  Mesa 5". With no
                        // number it starts with "#-".
                        append("#${order.orderNumber ?: "-"}")
                        order.tableNumber?.let { append("  -  Mesa $it") }
                        // A blank customer name is skipped, so no trailing separator appears.
                        order.customerName?.takeIf { it.isNotBlank() }?.let { append("  -  $it") }
                    },
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                ElapsedBadge(elapsedLabel(sent, now), severity, fontSize = 15)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                order.orderType?.let { t ->
                    val label = TYPE_LABEL[t] ?: t
                    Pill(label, MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (order.isUrgent) Pill("Urgente", GestorColors.dangerSoft, GestorColors.danger)
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

            // All items are composed inside the card, not lazily, so a long order makes a tall
            // card.
            order.items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${item.quantity}x ${item.name}",
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (item.hasAllergen) Pill("Alergênico", GestorColors.dangerSoft, GestorColors.danger)
                        }
                        if (item.modifiers.isNotEmpty()) {
                            Text(item.modifiers.joinToString(", "), style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        item.notes?.takeIf { it.isNotBlank() }?.let {
                            Text("\"$it\"", style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2)
                        }
                    }
                    item.status?.let { StatusPill(it) }
                    // Pending statuses offer marking the item ready, READY offers marking it
                    // served, and any other or null status gets no button.
                    if (item.status in PENDING_ITEM) {
                        TextButton(onClick = { viewModel.itemReady(item.itemId) }) { Text("Pronto") }
                    } else if (item.status == "READY") {
                        TextButton(onClick = { viewModel.itemServed(item.itemId) }) { Text("Entregar") }
                    }
                }
            }

            // The whole-order button appears only when two or more items are still pending. A
            // single pending item is handled by its own "Pronto" button.
            if (order.items.count { it.status in PENDING_ITEM } >= 2) {
                FilledTonalButton(onClick = { viewModel.orderReady(order.orderId) }, modifier = Modifier.fillMaxWidth()) { Text("Pedido pronto") }
            }
        }
    }
}
