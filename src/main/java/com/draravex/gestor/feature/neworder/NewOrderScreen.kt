/*
 * Builds the order-taking screen: choosing an order type and free table, browsing the menu by
 * category, picking modifiers for an item, reviewing the cart and entering customer and delivery
 * data before sending. No state is kept here apart from the picker's checkbox selection; every
 * value comes from NewOrderViewModel flows collected with collectAsState. User actions go back
 * either as view-model calls or as direct writes to a flow's value. The dialogs and the modifier
 * sheet are driven by view-model flags (picking, showCart, showConfirmDialog), so opening or
 * closing one is a matter of setting that flag, not of local UI state.
 */
package com.draravex.gestor.feature.neworder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.draravex.gestor.core.money
import com.draravex.gestor.data.MenuCategory
import com.draravex.gestor.data.MenuItem
import com.draravex.gestor.data.MenuItemDetail
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.ErrorBanner
import com.draravex.gestor.ui.components.Kicker
import com.draravex.gestor.ui.components.MoneyText

@Composable
fun NewOrderScreen(viewModel: NewOrderViewModel) {
    // Collecting every flow at the top means a change to any of them recomposes the whole screen,
    // which keeps the chips, cart bar and dialogs in step with one another.
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val orderType by viewModel.orderType.collectAsState()
    val table by viewModel.table.collectAsState()
    val freeTables by viewModel.freeTables.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val cart by viewModel.cart.collectAsState()
    val picking by viewModel.picking.collectAsState()
    val sending by viewModel.sending.collectAsState()
    val sentOrderNumber by viewModel.sentOrderNumber.collectAsState()
    val confirmDialog by viewModel.showConfirmDialog.collectAsState()
    val cartDialog by viewModel.showCart.collectAsState()

    // While loading, only the spinner is drawn and the function returns, so no banner, menu, sheet
    // or dialog can appear until loading ends, even if their flags are already set.
    if (loading) {
        Column(Modifier.fillMaxSize().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
        }
        return
    }

    // Collected after the early return, so appendTo is only observed once loading has finished.
    val appendTo by viewModel.appendTo.collectAsState()

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { ErrorBanner(it) }

            // Append-mode banner
            appendTo?.let { parent ->
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When no table is set, the banner shows "?" in place of the table number,
                        // while the parent order number still comes from the order being appended
                        // to.
                        Text(
                            "Adicionando à mesa ${table?.number ?: "?"} - pedido #${parent.orderNumber}",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // Leaving append mode goes through clearAppend, which brings back the
                        // order-type chips and table picker hidden below.
                        TextButton(onClick = { viewModel.clearAppend() }) { Text("Cancelar") }
                    }
                }
            }

            // Sent confirmation
            sentOrderNumber?.let { num ->
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Pedido #$num enviado para a cozinha",
                            modifier = Modifier.weight(1f),
                        )
                        // Assigning null only hides this confirmation banner; nothing else on the
                        // screen is reset here.
                        TextButton(onClick = { viewModel.sentOrderNumber.value = null }) { Text("Novo pedido") }
                    }
                }
            }

            // Order-type chips + table picker (hidden in append mode)
            if (appendTo == null) {
                // Each wire value (for example "DINE_IN") is sent to setOrderType, and a chip is
                // highlighted by plain string equality with the current orderType, so these
                // strings must match what the view model stores.
                Kicker("Tipo do pedido")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(listOf("COUNTER" to "Balcão", "DINE_IN" to "Mesa",
                                 "TAKEAWAY" to "Viagem", "DELIVERY" to "Entrega")) { (value, label) ->
                        ChipPill(
                            label = label,
                            selected = orderType == value,
                            onClick = { viewModel.setOrderType(value) },
                        )
                    }
                }
                // The table row appears only for "DINE_IN"; tables are keyed by id, and a chip is
                // selected when its id equals the chosen table's id, so a table object with the
                // same id counts as selected.
                if (orderType == "DINE_IN") {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(freeTables, key = { it.id }) { t ->
                            ChipPill(
                                label = "Mesa ${t.number}",
                                selected = table?.id == t.id,
                                onClick = { viewModel.selectTable(t) },
                            )
                        }
                    }
                    // With no free tables the row above renders empty, so this text is the only
                    // thing shown under the chips.
                    if (freeTables.isEmpty()) {
                        Text(
                            "Nenhuma mesa livre agora.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // Menu picker, always visible
            Kicker("Cardápio")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null entry stands for the "Tudo" chip: with categories [A(id 3)] the list
                // becomes [null, A] with keys "all" and 3, and "Tudo" is selected exactly when
                // selectedCategory is null.
                val allChip: MenuCategory? = null
                items(listOf(allChip) + categories, key = { it?.id ?: "all" }) { cat ->
                    ChipPill(
                        label = cat?.name ?: "Tudo",
                        selected = selectedCategory == cat?.id,
                        onClick = { viewModel.selectCategory(cat?.id) },
                    )
                }
            }
            // The cart bar is overlaid at the bottom of the Box, not laid out in this Column, so
            // extra bottom padding lets the last menu rows scroll clear of it; with an empty cart
            // the bar is absent and no padding is added.
            val menuTrailing = if (cart.isNotEmpty()) 84.dp else 0.dp
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = PaddingValues(bottom = menuTrailing),
            ) {
                // visibleItems() is called here and again for the empty check, so both must agree
                // within one composition for the placeholder to appear only when the list is
                // empty.
                items(viewModel.visibleItems(), key = { it.id }) { item ->
                    MenuItemRow(item, viewModel)
                }
                if (viewModel.visibleItems().isEmpty()) {
                    item {
                        Text(
                            "Selecione uma categoria.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        // Bottom action bar — summary only; tap to open the cart dialog.
        if (cart.isNotEmpty()) {
            // Count and total are read from the view model during composition; because cart is
            // collected above, any cart change recomposes this bar with fresh figures.
            CartBar(
                count = viewModel.itemCount(),
                total = viewModel.total(),
                onClick = { viewModel.showCart.value = true },
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            )
        }

        // The picker is a Card drawn after the Column inside the same Box, so it sits on top of
        // the menu rather than in a separate window; clearing picking removes it, and confirming
        // hands the detail and chosen modifier ids to confirmPick.
        picking?.let { detail ->
            ModifierPickerSheet(
                detail = detail,
                onCancel = { viewModel.picking.value = null },
                onConfirm = { mods -> viewModel.confirmPick(detail, mods) },
            )
        }
    }

    // Cart dialog
    if (cartDialog && cart.isNotEmpty()) {
        // The dialog needs both the showCart flag and a non-empty cart, so it is not drawn once
        // the cart empties; closing it only sets showCart to false.
        CartDialog(viewModel, orderType, appendTo, table) { viewModel.showCart.value = false }
    }

    // Confirm dialog (customer info + send)
    if (confirmDialog) {
        // Shown whenever showConfirmDialog is true; the cancel callback only clears that flag,
        // leaving the entered customer data in the view model.
        ConfirmOrderDialog(viewModel, orderType) { viewModel.showConfirmDialog.value = false }
    }
}

/**
 * Shared wrapper so every chip row on the screen (order type, tables, categories) uses the same
 * FilterChip look and behaviour.
 */
@Composable
private fun ChipPill(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/** One menu entry; a tap starts the pick (modifier picker or straight to the cart). */
@Composable
private fun MenuItemRow(item: MenuItem, viewModel: NewOrderViewModel) {
    Card(onClick = { viewModel.startPick(item) }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            MoneyText(money(item.price))
        }
    }
}

/**
 * Compact bottom bar summarizing the cart: item count + total + "Ver comanda".
 * The comanda itself lives in [CartDialog], opened on tap.
 */
@Composable
private fun CartBar(
    count: Int,
    total: Double,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // widthIn(max = 480.dp) comes before fillMaxWidth, so the bar fills narrow screens but stops
    // at 480 dp on wide ones.
    Surface(
        onClick = onClick,
        modifier = modifier.widthIn(max = 480.dp).fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$count ${if (count == 1) "item" else "itens"}",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.weight(1f))
            Text(money(total), style = MaterialTheme.typography.titleMedium)
            Text(
                "Ver comanda >",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 16.dp),
            )
        }
    }
}

/**
 * Reads cart, sending and error from the view model itself rather than from parameters, while
 * orderType, appendTo and table arrive as values from the screen.
 */
@Composable
private fun CartDialog(
    viewModel: NewOrderViewModel,
    orderType: String,
    appendTo: OrderResponse?,
    table: RestaurantTable?,
    onDismiss: () -> Unit,
) {
    val cart by viewModel.cart.collectAsState()
    val sending by viewModel.sending.collectAsState()
    val error by viewModel.error.collectAsState()
    // A table is only required for a new dine-in order: in append mode the table picker is hidden,
    // so appendTo being set never counts as missing. For example, "DINE_IN" with no table and no
    // appendTo gives true, and "COUNTER" always gives false.
    val tableMissing = appendTo == null && orderType == "DINE_IN" && table == null
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth().heightIn(max = 560.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp,
        ) {
            CartDialogContent(tableMissing, cart, viewModel, error, onDismiss, appendTo, orderType, sending)
        }
    }
}

/**
 * Collects each customer and address field separately, works out whether sending is allowed, and
 * passes plain values down so the content composable holds no state of its own.
 */
@Composable
private fun ConfirmOrderDialog(
    viewModel: NewOrderViewModel,
    orderType: String,
    onCancel: () -> Unit,
) {
    val customerName by viewModel.customerName.collectAsState()
    val customerPhone by viewModel.customerPhone.collectAsState()
    val cep by viewModel.cep.collectAsState()
    val street by viewModel.street.collectAsState()
    val number by viewModel.number.collectAsState()
    val complement by viewModel.complement.collectAsState()
    val neighborhood by viewModel.neighborhood.collectAsState()
    val city by viewModel.city.collectAsState()
    val state by viewModel.state.collectAsState()
    val cepLoading by viewModel.cepLoading.collectAsState()
    val cepError by viewModel.cepError.collectAsState()
    val sending by viewModel.sending.collectAsState()
    val error by viewModel.error.collectAsState()
    val isDelivery = orderType == "DELIVERY"
    // Name and phone are always required, and delivery also needs CEP, street, number, city and
    // state; complement and neighborhood are optional. isNotBlank means a field holding only
    // spaces still counts as empty, so a delivery order with everything filled except the city
    // keeps "Enviar" disabled.
    val canSend = customerName.isNotBlank() && customerPhone.isNotBlank() &&
        (!isDelivery || (cep.isNotBlank() && street.isNotBlank() && number.isNotBlank() &&
            city.isNotBlank() && state.isNotBlank()))
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth().heightIn(max = 560.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp,
        ) {
            ConfirmOrderDialogContent(isDelivery, viewModel, customerName, customerPhone, cep, cepLoading, cepError, street, number, complement, neighborhood, city, state, error, onCancel, canSend, sending)
        }
    }
}

/** Customer (and, for delivery, address) fields; edits go straight to the view model. */
@Composable
private fun ConfirmOrderDialogContent(
    isDelivery: Boolean,
    viewModel: NewOrderViewModel,
    customerName: String,
    customerPhone: String,
    cep: String,
    cepLoading: Boolean,
    cepError: String?,
    street: String,
    number: String,
    complement: String,
    neighborhood: String,
    city: String,
    state: String,
    error: String?,
    onCancel: () -> Unit,
    canSend: Boolean,
    sending: Boolean,
) {
    // The scroll is applied inside the Surface, which is capped at 560 dp tall, so the delivery
    // form scrolls instead of being cut off.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Confirmar pedido", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(customerName, { viewModel.customerName.value = it }, Modifier.fillMaxWidth(), label = { Text("Nome do cliente") }, singleLine = true)
        OutlinedTextField(customerPhone, { viewModel.customerPhone.value = it }, Modifier.fillMaxWidth(), label = { Text("Telefone") }, singleLine = true)
        if (isDelivery) {
            // Unlike the other fields, CEP edits go through onCepChange instead of a direct value
            // write; cepLoading shows a small spinner as the trailing icon, and a non-null
            // cepError both marks the field as an error and is shown as its supporting text.
            OutlinedTextField(
                cep, viewModel::onCepChange, Modifier.fillMaxWidth(),
                label = { Text("CEP") }, singleLine = true, isError = cepError != null,
                trailingIcon = { if (cepLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) },
                supportingText = cepError?.let { { Text(it) } },
            )
            OutlinedTextField(street, { viewModel.street.value = it }, Modifier.fillMaxWidth(), label = { Text("Rua") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(number, { viewModel.number.value = it }, Modifier.weight(1f), label = { Text("Número") }, singleLine = true)
                OutlinedTextField(complement, { viewModel.complement.value = it }, Modifier.weight(2f), label = { Text("Complemento") }, singleLine = true)
            }
            OutlinedTextField(neighborhood, { viewModel.neighborhood.value = it }, Modifier.fillMaxWidth(), label = { Text("Bairro") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(city, { viewModel.city.value = it }, Modifier.weight(3f), label = { Text("Cidade") }, singleLine = true)
                OutlinedTextField(state, { viewModel.state.value = it }, Modifier.weight(1f), label = { Text("UF") }, singleLine = true)
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("Cancelar") }
            // The button is disabled while sending is true, which blocks a second send during a
            // request; this dialog does not close itself after send().
            Button(onClick = { viewModel.send() }, enabled = canSend && !sending, modifier = Modifier.weight(1f)) { Text("Enviar") }
        }
    }
}

/**
 * Keeps the chosen modifier ids in one remembered list shared by all groups; the list lives only
 * while the sheet is in composition, so clearing picking and reopening the sheet starts empty.
 */
@Composable
private fun ModifierPickerSheet(
    detail: MenuItemDetail,
    onCancel: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    val selected = remember { mutableStateListOf<String>() }
    Card(
        Modifier.fillMaxWidth().padding(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(detail.name, style = MaterialTheme.typography.titleLarge)
            detail.modifierGroups.forEach { group ->
                val min = group.minSelections ?: 0
                val max = group.maxSelections
                // A missing minimum is shown as 0 and a missing maximum as "sem limite", so a
                // group with no minimum and a maximum of 2 reads "(0-2)".
                Kicker("${group.name}  ($min-${max ?: "sem limite"})")
                group.modifiers.forEach { mod ->
                    val isSelected = mod.id in selected
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checked state is derived from membership in selected, so a tap that
                        // the cap below refuses leaves the box unchecked.
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = { on ->
                                if (on) {
                                    // The cap is counted per group by checking which of this
                                    // group's modifiers are already in the shared list. With a
                                    // maximum of 2 and two already checked, a third tap adds
                                    // nothing; with no maximum, Int.MAX_VALUE means the cap is
                                    // never reached in practice.
                                    val maxCap = max ?: Int.MAX_VALUE
                                    val inGroup = group.modifiers.count { it.id in selected }
                                    if (inGroup < maxCap) selected.add(mod.id)
                                } else selected.remove(mod.id)
                            },
                        )
                        Text(mod.name, modifier = Modifier.weight(1f))
                        // Only modifiers with a non-null price adjustment show a price, drawn at a
                        // smaller size than the menu prices.
                        mod.priceAdjustment?.let {
                            MoneyText("+ ${money(it)}", Modifier, 12)
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("Cancelar") }
                // Only minimums are checked here, because maximums are already enforced when a box
                // is ticked. A group with a minimum of 1 and nothing chosen disables "Adicionar",
                // while groups with no minimum never block it.
                val ok = detail.modifierGroups.all { g ->
                    val count = g.modifiers.count { it.id in selected }
                    count >= (g.minSelections ?: 0)
                }
                Button(
                    onClick = { onConfirm(selected.toList()) },
                    modifier = Modifier.weight(1f),
                    enabled = ok,
                ) { Text("Adicionar") }
            }
        }
    }
}
