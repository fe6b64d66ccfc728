/*
 * Holds the state of an order-entry screen (order type, table, customer and delivery fields, menu
 * lists, cart and dialog flags) as MutableStateFlows that the UI reads and writes directly.
 * Creating the view model starts load, which fills the menu and free-table lists. Tapping an item
 * either adds it to the cart or opens a modifier picker, which confirmPick closes with a priced
 * cart line. Typing a CEP starts a cancellable lookup that fills the address fields. send either
 * opens a new order or reuses appendTo, posts every cart line, sends the order to the kitchen and
 * then resets state; presetTable and presetAppend switch between those two paths.
 */
package com.draravex.gestor.feature.neworder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draravex.gestor.data.AddOrderItemRequest
import com.draravex.gestor.data.CepClient
import com.draravex.gestor.data.GestorApi
import com.draravex.gestor.data.MenuCategory
import com.draravex.gestor.data.MenuItem
import com.draravex.gestor.data.MenuItemDetail
import com.draravex.gestor.data.OpenOrderRequest
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.data.SelectedModifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * cepClient defaults to a fresh CepClient, so callers only need to pass the api.
 */
class NewOrderViewModel(
    private val api: GestorApi,
    private val cepClient: CepClient = CepClient(),
) : ViewModel() {
    // Order type + optional table
    val orderType = MutableStateFlow("COUNTER")
    /**
     * send uses this only when orderType is "DINE_IN"; for other types it is ignored.
     */
    val table = MutableStateFlow<RestaurantTable?>(null)

    // Customer (needed for counter / takeaway / delivery, not dine-in)
    val customerName = MutableStateFlow("")
    val customerPhone = MutableStateFlow("")

    // Delivery address (filled/looked-up when orderType == DELIVERY)
    val cep = MutableStateFlow("")
    val street = MutableStateFlow("")
    val number = MutableStateFlow("")
    val complement = MutableStateFlow("")
    val neighborhood = MutableStateFlow("")
    val city = MutableStateFlow("")
    val state = MutableStateFlow("")
    val cepLoading = MutableStateFlow(false)
    val cepError = MutableStateFlow<String?>(null)
    /**
     * Holds the latest CEP lookup so a newer lookup, or shortened input, can cancel it.
     */
    private var cepJob: Job? = null

    val showConfirmDialog = MutableStateFlow(false)
    val showCart = MutableStateFlow(false)
    /** When non-null we are adding to an existing open order, not creating a new one. */
    val appendTo = MutableStateFlow<OrderResponse?>(null)

    val freeTables = MutableStateFlow<List<RestaurantTable>>(emptyList())

    // Menu
    val categories = MutableStateFlow<List<MenuCategory>>(emptyList())
    val items = MutableStateFlow<List<MenuItem>>(emptyList())
    val selectedCategory = MutableStateFlow<String?>(null)
    val cart = MutableStateFlow<List<CartLine>>(emptyList())

    // Item picker dialog state (modifiers)
    val picking = MutableStateFlow<MenuItemDetail?>(null)

    /**
     * Starts true because init launches load straight away.
     */
    val loading = MutableStateFlow(true)
    val sending = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    /**
     * Set from the server's order number after a successful send; presetAppend clears it.
     */
    val sentOrderNumber = MutableStateFlow<Int?>(null)

    init { load() }

    fun load() {
        viewModelScope.launch {
            loading.value = true
            runCatching {
                val cats = api.categoriesFlat()
                val menu = api.availableItems()
                // The three calls run one after another, so any failure skips all three
                // assignments and keeps the previous lists. Only tables whose status is "FREE" are
                // kept.
                val tables = api.tables().filter { it.status == "FREE" }
                Triple(cats, menu, tables)
            }.onSuccess { (cats, menu, tables) ->
                categories.value = cats.filter { it.active }
                items.value = menu
                freeTables.value = tables
                error.value = null
            }.onFailure { error.value = "Falha ao carregar o cardápio." }
            loading.value = false
        }
    }

    fun setOrderType(type: String) { orderType.value = type }
    fun selectTable(t: RestaurantTable) { table.value = t }
    fun selectCategory(id: String?) { selectedCategory.value = id }

    fun visibleItems(): List<MenuItem> {
        // A null category means no filter, so every loaded item is shown.
        val sel = selectedCategory.value ?: return items.value
        return items.value.filter { it.categoryId == sel }
    }

    /** Tap item: open picker if it has modifiers, else add straight to cart. */
    fun startPick(item: MenuItem) {
        viewModelScope.launch {
            // The detail is fetched on every tap. If the fetch fails, the item is still added, at
            // its list price and without modifiers.
            runCatching { api.menuItemDetail(item.id) }
                .onSuccess { detail ->
                    if (detail.modifierGroups.isEmpty()) {
                        addToCart(item, emptyList(), null, item.price)
                    } else {
                        picking.value = detail
                    }
                }
                .onFailure {
                    // detail fetch failed; add the item without modifiers
                    addToCart(item, emptyList(), null, item.price)
                }
        }
    }

    fun confirmPick(detail: MenuItemDetail, modifierIds: List<String>) {
        // The unit price is the detail price plus each selected modifier's adjustment, with a null
        // adjustment counted as 0. For example, 20.0 with +3.0 and null gives 23.0.
        val selected = detail.modifierGroups.flatMap { it.modifiers }.filter { it.id in modifierIds }
        val extra = selected.sumOf { it.priceAdjustment ?: 0.0 }
        // If the item is no longer in the loaded list, a MenuItem is built from the detail so the
        // cart line still has an item.
        val base = items.value.firstOrNull { it.id == detail.id }
            ?: MenuItem(detail.id, detail.name, price = detail.price)
        // The label stays null when no modifier is selected, rather than holding an empty string.
        val mods = selected.joinToString(", ") { it.name }.takeIf { it.isNotBlank() }
        addToCart(base, modifierIds, mods, detail.price + extra)
        picking.value = null
    }

    private fun addToCart(item: MenuItem, modifierIds: List<String>, modifierText: String?, unitPrice: Double) {
        // Every call appends a new line with quantity 1, so picking the same item twice gives two
        // lines, not one line with quantity 2.
        cart.value = cart.value + CartLine(
            item = item, quantity = 1, notes = null,
            modifierIds = modifierIds, modifierLabel = modifierText, unitPrice = unitPrice,
        )
    }

    fun changeQuantity(index: Int, delta: Int) {
        // Dropping to zero or below removes the line. For example, quantity 1 with delta -1 gives
        // 0, so the line goes and later indices shift down by one. An index outside the list
        // changes nothing.
        cart.value = cart.value.mapIndexedNotNull { i, line ->
            if (i != index) line else {
                val nq = line.quantity + delta
                if (nq <= 0) null else line.copy(quantity = nq)
            }
        }
    }

    /**
     * The total is unitPrice times quantity summed over the lines; the modifier surcharges are
     * already inside unitPrice.
     */
    fun total(): Double = cart.value.sumOf { it.unitPrice * it.quantity }
    fun itemCount(): Int = cart.value.sumOf { it.quantity }

    /** Digit-only CEP input; triggers an address lookup at 8 digits. */
    fun onCepChange(raw: String) {
        // Non-digits are removed and the result is cut to 8 characters, so "12345-6789" becomes
        // "12345678" and starts a lookup.
        val digits = raw.filter { it.isDigit() }.take(8)
        cep.value = digits
        cepError.value = null
        // Fewer than 8 digits starts no lookup, cancels a pending one and hides the loading
        // indicator.
        if (digits.length == 8) fetchCep(digits) else { cepJob?.cancel(); cepLoading.value = false }
    }

    private fun fetchCep(digits: String) {
        // Cancelling the previous job means only the most recent lookup can write the address
        // fields.
        cepJob?.cancel()
        cepJob = viewModelScope.launch {
            cepLoading.value = true
            cepError.value = null
            val r = cepClient.lookup(digits)
            // lookup reports a cancelled call as null; a cancelled lookup stops here.
            ensureActive()
            // On a miss, the fields filled by an earlier lookup are kept. The lookup never fills
            // number or complement.
            if (r == null) {
                cepError.value = "CEP nao encontrado."
            } else {
                street.value = r.street
                neighborhood.value = r.neighborhood
                city.value = r.city
                state.value = r.state
            }
            // A cancelled job never reaches this line; the newer lookup or onCepChange sets the
            // flag instead.
            cepLoading.value = false
        }
    }

    fun send() {
        val lines = cart.value
        // Returns without doing anything for an empty cart or while a send is running.
        if (lines.isEmpty() || sending.value) return
        viewModelScope.launch {
            sending.value = true
            error.value = null
            runCatching {
                val target = appendTo.value
                val type = orderType.value
                // Only these three types carry customer data; "DINE_IN" sends only the table id.
                val needsCustomer = type == "COUNTER" || type == "TAKEAWAY" || type == "DELIVERY"
                val isDelivery = type == "DELIVERY"

                // Use the existing open order when adding more items, else create
                // a brand-new one (customer + delivery address only when relevant).
                val order = target ?: api.openOrder(
                    OpenOrderRequest(
                        tableId = if (type == "DINE_IN") table.value?.id else null,
                        orderType = type,
                        customerName = if (needsCustomer) clean(customerName.value) else null,
                        customerPhone = if (needsCustomer) clean(customerPhone.value) else null,
                        deliveryCep = if (isDelivery) clean(cep.value) else null,
                        deliveryStreet = if (isDelivery) clean(street.value) else null,
                        deliveryNumber = if (isDelivery) clean(number.value) else null,
                        deliveryComplement = if (isDelivery) clean(complement.value) else null,
                        deliveryNeighborhood = if (isDelivery) clean(neighborhood.value) else null,
                        deliveryCity = if (isDelivery) clean(city.value) else null,
                        deliveryState = if (isDelivery) clean(state.value) else null,
                    )
                )
                // Lines are posted one at a time. A failure jumps to onFailure and leaves the cart
                // untouched, so the user can try again.
                lines.forEach { line ->
                    api.addItem(
                        order.id,
                        AddOrderItemRequest(
                            menuItemId = line.item.id,
                            quantity = line.quantity,
                            notes = line.notes,
                            modifiers = line.modifierIds.map { SelectedModifier(it) },
                        )
                    )
                }
                // New order: send it to the kitchen. Adding to an open order:
                // send its items to the kitchen instead.
                if (target == null) api.sendToKitchen(order.id)
                else api.sendItemsToKitchen(order.id)
                // The order is returned so onSuccess can read its number.
                order
            }.onSuccess { order ->
                sentOrderNumber.value = order.orderNumber
                cart.value = emptyList()
                showConfirmDialog.value = false
                showCart.value = false
                // appendTo is read again here. Only a new order clears the customer, table and
                // address fields; adding to an open order keeps them.
                if (appendTo.value == null) {
                    // a new order: reset the form to defaults
                    table.value = null
                    customerName.value = ""
                    customerPhone.value = ""
                    cep.value = ""
                    street.value = ""
                    number.value = ""
                    complement.value = ""
                    neighborhood.value = ""
                    city.value = ""
                    state.value = ""
                    cepError.value = null
                    cepLoading.value = false
                }
                // Cleared after every successful send, so the next send creates a new order unless
                // presetAppend is called again.
                appendTo.value = null
            }.onFailure {
                error.value = "Falha ao enviar o pedido - verifique a conexão e tente de novo."
            }
            sending.value = false
        }
    }

    /**
     * Trims the value and maps blank input to null, so "  " becomes null and " 12 " becomes "12".
     */
    private fun clean(s: String): String? = s.trim().takeIf { it.isNotBlank() }

    /** Pre-select a table for a new dine-in order. */
    fun presetTable(t: RestaurantTable) {
        // Clears any append target so the next send opens a new dine-in order at this table.
        appendTo.value = null
        orderType.value = "DINE_IN"
        table.value = t
    }

    /** Switch to adding items to an existing order. */
    fun presetAppend(t: RestaurantTable, order: OrderResponse) {
        appendTo.value = order
        // The order type is copied from the existing order. send ignores it on this path, but it
        // still decides which form fields the screen shows.
        orderType.value = order.orderType
        table.value = t
        sentOrderNumber.value = null
    }

    /**
     * orderType keeps its current value; only the append target and the table are reset.
     */
    fun clearAppend() {
        appendTo.value = null
        table.value = null
    }
}
