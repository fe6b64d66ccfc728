/*
 * Holds the state behind the dining-room map and the bill panel. Each refresh fetches tables,
 * active orders and kitchen orders in parallel, then derives each table's open order and its
 * oldest pending preparation time. An initial load is followed by a silent poll every POLL_MS.
 * Selecting a table loads its bill, and bill edits go through billAction, which reloads the bill
 * and refreshes silently. A load counter and a selected-table check discard replies that arrive
 * out of date.
 */
package com.draravex.gestor.feature.tables

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draravex.gestor.core.parseBackendInstant
import com.draravex.gestor.core.secondTicker
import com.draravex.gestor.data.ApiHttpException
import com.draravex.gestor.data.GestorApi
import com.draravex.gestor.data.OrderDetailResponse
import com.draravex.gestor.data.OrderItemResponse
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Intervalo do polling silencioso das mesas. */
private const val POLL_MS = 15_000L

/**
 * Estado do mapa do salao + painel de conta.
 *
 * Polling a cada [POLL_MS]. Pendencia de preparo vem dos pedidos da cozinha.
 */
class TablesViewModel(
    private val api: GestorApi,
) : ViewModel() {

    /**
     * Replaced whole on each accepted refresh, and patched in place by saveLayout before the
     * backend confirms.
     */
    val tables = MutableStateFlow<List<RestaurantTable>>(emptyList())
    /** Pedido aberto por mesa (tableId -> pedido). */
    val ordersByTable = MutableStateFlow<Map<String, OrderResponse>>(emptyMap())
    /** Pendencia mais antiga por mesa (tableNumber -> instante de envio). */
    val oldestPendingByTable = MutableStateFlow<Map<String, Instant>>(emptyMap())
    /**
     * Starts true so the first screen shows loading until the initial refresh ends; silent
     * refreshes never set it true but still reset it to false.
     */
    val loading = MutableStateFlow(true)
    /**
     * Cleared by an accepted refresh; set by a failed visible refresh, a failed status change or a
     * failed layout save.
     */
    val error = MutableStateFlow<String?>(null)

    /** Mesa selecionada + conta carregada (null = detalhe fechado). */
    val selected = MutableStateFlow<RestaurantTable?>(null)
    /**
     * Detail of the selected table's open order; select clears it and loadBill or billAction fill
     * it.
     */
    val bill = MutableStateFlow<OrderDetailResponse?>(null)
    /**
     * Shared by loadBill and billAction, so a bill edit keeps it true until the follow-up loadBill
     * finishes.
     */
    val billLoading = MutableStateFlow(false)
    val billError = MutableStateFlow<String?>(null)

    /** Instante atual, atualizado a cada segundo. */
    val now = secondTicker(viewModelScope)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Clock.System.now())

    /**
     * The first load is visible; the loop then keeps polling until viewModelScope is cancelled
     * when the ViewModel is cleared.
     */
    init {
        refresh()
        viewModelScope.launch {
            while (true) {
                delay(POLL_MS)
                refresh(silent = true)
            }
        }
    }

    /** Numbers each load, so a reply that a later load overtook is dropped. */
    private var loads = 0

    /**
     * Example: call A takes load 1 and call B takes load 2; if A replies last, loads is 2, so A's
     * data is ignored. A failed silent poll keeps the old data and the old error.
     */
    fun refresh(silent: Boolean = false) {
        val load = ++loads
        viewModelScope.launch {
            if (!silent) loading.value = true
            runCatching {
                // If any of the three calls fails, the other two are cancelled and runCatching
                // gets the exception, so the state is never updated from only part of the data.
                coroutineScope {
                    val tablesD = async { api.tables() }
                    val ordersD = async { api.activeOrders() }
                    val kitchenD = async { api.kitchenOrders() }
                    Triple(tablesD.await(), ordersD.await(), kitchenD.await())
                }
            }.onSuccess { (tableList, orders, kitchen) ->
                if (load != loads) return@onSuccess
                tables.value = tableList
                // Orders without a tableId are skipped; if two share a tableId, associateBy keeps
                // the later one.
                ordersByTable.value = orders.filter { it.tableId != null }.associateBy { it.tableId!! }
                // Pendencia por mesa = envio mais antigo com item ainda nao liberado.
                oldestPendingByTable.value = kitchen
                    .filter { it.tableNumber != null }
                    .groupBy { it.tableNumber!! }
                    .mapNotNull { (tableNumber, kitchenOrders) ->
                        val oldest = kitchenOrders
                            .flatMap { order ->
                                order.items
                                    .filter { item -> item.status in PENDING_ITEM }
                                    .mapNotNull { item -> parseBackendInstant(item.sentAt) ?: parseBackendInstant(order.sentAt) }
                            }
                            .minOrNull()
                        // A table whose items are all out of PENDING_ITEM, or lack any parsable
                        // timestamp, gets no entry. Example: pending items sent at 12:00 and 12:05
                        // yield 12:00. Items without their own sentAt use the order's sentAt.
                        oldest?.let { tableNumber to it }
                    }
                    .toMap()
                error.value = null
                // Conta aberta: se o pedido da mesa em foco mudou, recarrega a conta.
                val sel = selected.value
                // A missing bill counts as a different id, so it is loaded too; if the table no
                // longer has an order, the current bill stays.
                if (sel != null) {
                    val order = ordersByTable.value[sel.id]
                    if (order != null && bill.value?.id != order.id) loadBill(order.id)
                }
            }.onFailure { if (!silent) error.value = "Falha ao carregar as mesas." }
            // Runs even when the reply was dropped as stale or failed.
            loading.value = false
        }
    }

    /**
     * Clearing bill and billError first keeps the previous table's bill off the panel; a table
     * without an open order is left with no bill, and null closes the panel.
     */
    fun select(table: RestaurantTable?) {
        selected.value = table
        bill.value = null
        billError.value = null
        if (table != null) ordersByTable.value[table.id]?.let { loadBill(it.id) }
    }

    /**
     * The table is captured at call time and compared by equals when the reply arrives.
     */
    fun loadBill(orderId: String) {
        val table = selected.value
        viewModelScope.launch {
            billLoading.value = true
            runCatching { api.orderDetail(orderId) }
                // A reply that comes after another table was selected is dropped; that table's own
                // load clears billLoading.
                .also { if (selected.value != table) return@launch }
                .onSuccess { bill.value = it; billError.value = null }
                .onFailure { billError.value = "Falha ao carregar a conta." }
            // Not reached for a dropped reply.
            billLoading.value = false
        }
    }

    /** Edita a conta (remove/qty) - erro 409 = estado mudou por outro lado. */
    fun changeItemQuantity(order: OrderDetailResponse, item: OrderItemResponse, delta: Int) {
        // Example: quantity 1 with delta -1 gives 0, so the item is removed; quantity 2 with delta
        // +1 sends 3.
        val newQty = item.quantity + delta
        billAction(order.id) {
            if (newQty <= 0) api.removeOrderItem(order.id, item.id, "Removido pelo gestor (app)")
            else api.updateItemQuantity(order.id, item.id, newQty)
        }
    }

    fun removeItem(order: OrderDetailResponse, item: OrderItemResponse) {
        billAction(order.id) { api.removeOrderItem(order.id, item.id, "Removido pelo gestor (app)") }
    }

    /** Cancela item ja enviado. */
    fun cancelSentItem(order: OrderDetailResponse, item: OrderItemResponse) {
        billAction(order.id) { api.cancelOrderItem(order.id, item.id, "Cancelado pelo gestor (app)") }
    }

    fun requestBill(order: OrderDetailResponse) {
        billAction(order.id) { api.requestBill(order.id) }
    }

    /** Mudanca direta de status da mesa. */
    fun changeTableStatus(table: RestaurantTable, status: String) {
        // On success the panel closes and the map reloads silently; on failure the panel stays
        // open.
        viewModelScope.launch {
            runCatching { api.updateTableStatus(table.id, status) }
                .onSuccess { select(null); refresh(silent = true) }
                .onFailure { error.value = if ((it as? ApiHttpException)?.code == 409)
                    "O backend recusou a mudança (mesa com conta aberta?)." else "Não deu para mudar o status da mesa." }
        }
    }

    /** Persiste o arranjo do salao. */
    fun saveLayout(changes: List<LayoutChange>) {
        // An empty list does nothing at all.
        if (changes.isEmpty()) return
        // Otimista: aplica local e persiste no backend por mesa.
        val byId = changes.associateBy { it.id }
        // A null shape keeps the table's current shape; the local change is not reverted if saving
        // fails.
        tables.value = tables.value.map { table ->
            byId[table.id]?.let { c -> table.copy(posX = c.posX, posY = c.posY, shape = c.shape ?: table.shape) } ?: table
        }
        viewModelScope.launch {
            var anyFail = false
            // Calls run one after another, and a failure does not stop the remaining tables; only
            // one message is shown for any number of failures.
            changes.forEach { c ->
                runCatching { api.updateTablePosition(c.id, c.posX, c.posY, c.shape) }
                    .onFailure { anyFail = true }
            }
            if (anyFail) error.value = "Não deu para salvar o layout de algumas mesas."
        }
    }

    /**
     * On success billLoading stays true until the loadBill it starts finishes. On failure it is
     * reset here. The selected table is not checked.
     */
    private fun billAction(orderId: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            billLoading.value = true
            runCatching { block() }
                .onSuccess { billError.value = null; loadBill(orderId); refresh(silent = true) }
                .onFailure {
                    val code = (it as? ApiHttpException)?.code
                    billError.value = when (code) {
                        409 -> "O backend recusou a ação (estado do pedido mudou?)."
                        403 -> "Esta ação exige papel de gerente."
                        else -> "A ação falhou - tente de novo."
                    }
                    billLoading.value = false
                }
        }
    }
}
