package com.draravex.gestor.feature.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.elapsedLabel
import com.draravex.gestor.core.money
import com.draravex.gestor.core.parseBackendInstant
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.EditorialCard
import com.draravex.gestor.ui.components.ErrorBanner
import com.draravex.gestor.ui.components.MoneyText
import com.draravex.gestor.ui.components.StatusPill
import kotlinx.datetime.Instant

// Panel for a selected table: header with its status menu, the open order's bill with its
// items, and the order actions.
@Composable
internal fun TablePanel(
    table: RestaurantTable,
    order: OrderResponse?,
    viewModel: TablesViewModel,
    now: Instant,
    onNewOrderForTable: (RestaurantTable) -> Unit,
    onAddItemsToOrder: (RestaurantTable, OrderResponse) -> Unit,
    showClose: Boolean = true,
) {
    val bill by viewModel.bill.collectAsState()
    val billLoading by viewModel.billLoading.collectAsState()
    val billError by viewModel.billError.collectAsState()
    var statusMenu by remember { mutableStateOf(false) }
    EditorialCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mesa ${table.number}", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.padding(4.dp))
                StatusPill(table.status)
                Spacer(Modifier.weight(1f))
                Box {
                    TextButton(onClick = { statusMenu = true }) { Text("Status") }
                    DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                        // Status changes are offered only while the table has no open order; with
                        // an order open the menu opens with no items.
                        if (order == null) {
                            DropdownMenuItem(text = { Text("Reservar") }, onClick = {
                                statusMenu = false
                                viewModel.updateTableStatus(table, "RESERVED")
                            })
                            DropdownMenuItem(text = { Text("Disponibilizar") }, onClick = {
                                statusMenu = false
                                viewModel.updateTableStatus(table, "FREE")
                            })
                            DropdownMenuItem(text = { Text("Indisponibilizar") }, onClick = {
                                statusMenu = false
                                viewModel.updateTableStatus(table, "DISABLED")
                            })
                        }
                    }
                }
                // Closing clears the selection in the view model rather than hiding the panel
                // locally.
                if (showClose) TextButton(onClick = { viewModel.select(null) }) { Text("Fechar") }
            }
            billError?.let { ErrorBanner(it) }

            val open = order
            // Only a FREE table without an order can start a new one; RESERVED or DISABLED tables
            // must first be set to FREE through the status menu.
            if (open == null && table.status == "FREE") {
                FilledTonalButton(onClick = { onNewOrderForTable(table) }) { Text("Novo pedido") }
            } else if (open == null) {
                Text(
                    "Sem conta aberta nesta mesa. Use \"Status\" para liberar ou reservar.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Elapsed time is measured against the now passed in, so the label only updates
                // when the caller supplies a new instant.
                Text(
                    "Pedido #${open.orderNumber} - aberto há ${elapsedLabel(parseBackendInstant(open.openedAt), now)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The spinner shows only on the first load; on a reload the previous bill stays on
                // screen while its lines are disabled.
                if (billLoading && bill == null) CircularProgressIndicator(Modifier.padding(8.dp))
                // A local copy is needed because a delegated property like bill cannot be
                // smart-cast to non-null.
                val b = bill
                if (b != null) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .25f))
                    // Cancelled items are hidden, but the totals below come from the bill as
                    // returned, not from summing the visible lines. Each line is disabled while
                    // billLoading is true, so a quantity change or cancel cannot be sent again
                    // before the previous one finishes.
                    b.items.filter { it.status != "CANCELLED" }.forEach { item ->
                        BillLine(
                            item = item,
                            enabled = !billLoading,
                            onIncrease = { viewModel.changeItemQuantity(b, item, 1) },
                            onDecrease = { viewModel.changeItemQuantity(b, item, -1) },
                            onCancelSent = { viewModel.cancelSentItem(b, item) },
                        )
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .25f))
                    Row {
                        MoneyText("Total ${money(b.total)}", size = 14, bold = true)
                        Spacer(Modifier.weight(1f))
                        MoneyText("Restante ${money(b.remainingBalance)}", size = 14)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilledTonalButton(onClick = { onAddItemsToOrder(table, open) }) { Text("Adicionar itens") }
                        // Once the bill has been requested the button is hidden, so the request is
                        // not repeated; adding items stays available.
                        if (b.status != "BILL_REQUESTED") {
                            TextButton(onClick = { viewModel.requestBill(b) }) { Text("Pedir conta") }
                        }
                    }
                    Text(
                        "Pagamento e fechamento seguem no caixa (portal).",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
