/*
 * Renders the open-order queue from four state flows exposed by QueueViewModel. The header and an
 * optional error banner are always shown; below them appears a spinner while loading, an empty
 * state when there are no orders, and otherwise a lazy list with one card per order. Every card
 * gets the same `now` value, so all elapsed badges are measured against one instant. The card
 * buttons call back into the view model with the whole order.
 */
package com.draravex.gestor.feature.queue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.elapsedLabel
import com.draravex.gestor.core.elapsedSeverity
import com.draravex.gestor.core.money
import com.draravex.gestor.core.parseBackendInstant
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.ui.components.EditorialCard
import com.draravex.gestor.ui.components.ElapsedBadge
import com.draravex.gestor.ui.components.EmptyState
import com.draravex.gestor.ui.components.ErrorBanner
import com.draravex.gestor.ui.components.MarketplaceBadge
import com.draravex.gestor.ui.components.MoneyText
import com.draravex.gestor.ui.components.Pill
import com.draravex.gestor.ui.components.StatusPill
import com.draravex.gestor.ui.components.TYPE_LABEL
import kotlinx.datetime.Instant

@Composable
fun QueueScreen(viewModel: QueueViewModel) {
    // Each collectAsState reads the flow's current value and recomposes the screen whenever that
    // flow emits.
    val orders by viewModel.orders.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val now by viewModel.now.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Fila", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.refresh() }) { Text("Atualizar") }
        }
        // The `!!` is needed because a `by`-delegated local cannot be smart-cast after the null
        // check.
        if (error != null) ErrorBanner(error!!)

        // Loading is checked first, so the spinner replaces the list even when `orders` still
        // holds earlier results.
        if (loading) {
            Column(modifier = Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
        } else if (orders.isEmpty()) {
            EmptyState("Nenhum pedido aberto", "Os pedidos abertos aparecem aqui, do mais antigo ao mais novo.")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by id keeps each card's composition tied to its order when the list
                // reorders. LazyColumn rejects duplicate keys, so ids must be unique.
                items(orders, key = { it.id }) { order -> QueueOrderCard(order, now, viewModel) }
            }
        }
    }
}

@Composable
private fun QueueOrderCard(order: OrderResponse, now: Instant, viewModel: QueueViewModel) {
    // The parse runs again on every recomposition of the card, including each one caused by a new
    // `now`.
    val opened = parseBackendInstant(order.openedAt)

    EditorialCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Title example: order 1 with table "2" gives "#1  -  Mesa 2". With no table and
                // the customer "Carla" it gives "#2  -  Carla". With no table and a null or blank
                // name it is just "#3".
                Text(
                    buildString {
                        // The table is shown when there is one, otherwise the customer's name.
                        append("#${order.orderNumber}")
                        (order.tableNumber?.let { "Mesa $it" } ?: order.customerName)
                            ?.takeIf { it.isNotBlank() }?.let { append("  -  $it") }
                    },
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                ElapsedBadge(elapsedLabel(opened, now), elapsedSeverity(opened, now))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // An order type missing from TYPE_LABEL is shown as its raw code rather than being
                // dropped.
                Pill(TYPE_LABEL[order.orderType] ?: order.orderType, MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
                StatusPill(order.status)
                MarketplaceBadge(order.source)
                Spacer(Modifier.weight(1f))
                MoneyText(money(order.total), emphasized = true)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only an order still OPEN can go to the kitchen; the bill can be asked for at any
                // time.
                if (order.status == "OPEN") {
                    FilledTonalButton(onClick = { viewModel.sendToKitchen(order) }) { Text("Enviar p/ cozinha") }
                }
                TextButton(onClick = { viewModel.requestBill(order) }) { Text("Pedir conta") }
            }
        }
    }
}
