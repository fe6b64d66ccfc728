package com.draravex.gestor.feature.conta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.core.buildReceiptText
import com.draravex.gestor.core.thermalPrint
import com.draravex.gestor.data.AddOrderItemRequest
import com.draravex.gestor.data.ApiHttpException
import com.draravex.gestor.data.GestorApi
import com.draravex.gestor.data.MenuItem
import com.draravex.gestor.data.OrderBalance
import com.draravex.gestor.data.OrderChargesRequest
import com.draravex.gestor.data.OrderDetailResponse
import com.draravex.gestor.data.OrderItemResponse
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.PaymentRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ContaViewModel(private val api: GestorApi) : ViewModel() {
    // Lista das mesas com conta aberta.
    val orders = MutableStateFlow<List<OrderResponse>>(emptyList())
    val loading = MutableStateFlow(true)
    val error = MutableStateFlow<String?>(null)
    // Aviso "conta X finalizada" exibido ao voltar à lista após finalizar.
    val closedMessage = MutableStateFlow<String?>(null)

    // Detalhes da mesa selecionada.
    val selectedId = MutableStateFlow<String?>(null)
    val detail = MutableStateFlow<OrderDetailResponse?>(null)
    val balance = MutableStateFlow<OrderBalance?>(null)
    val detailLoading = MutableStateFlow(false)
    val detailError = MutableStateFlow<String?>(null)

    // Fluxo "Finalizar e pagar".
    val showPayment = MutableStateFlow(false)
    val paying = MutableStateFlow(false)

    // Edição de itens na conta aberta: quantidade, remover, cortesia e adicionar item.
    val showAddItem = MutableStateFlow(false)
    val menu = MutableStateFlow<List<MenuItem>>(emptyList())
    val menuLoading = MutableStateFlow(false)
    val menuError = MutableStateFlow<String?>(null)

    // Taxa/couvert: {"SERVICE"|"COUVERT"|null} controla o diálogo.
    val editCharge = MutableStateFlow<String?>(null)
    // Reimpressão da conta: diálogo de IP:porta da impressora.
    val showPrint = MutableStateFlow(false)
    val printing = MutableStateFlow(false)
    val printResult = MutableStateFlow<String?>(null)

    init {
        // Loads the list as soon as the view model is created, which is why loading starts as
        // true.
        refresh()
    }

    fun refresh(silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) loading.value = true
            runCatching { api.activeOrders() }
                .onSuccess {
                    // Orders with no openedAt sort as an empty string, so they come first. The
                    // timestamps are compared as text.
                    orders.value = it.sortedBy { o -> o.openedAt ?: "" }
                    error.value = null
                }
                .onFailure { if (!silent) error.value = "Falha ao carregar as contas." }
            loading.value = false
        }
    }

    /** Abre os detalhes de uma mesa. */
    fun open(order: OrderResponse) {
        closedMessage.value = null
        selectedId.value = order.id
        detail.value = null
        balance.value = null
        detailError.value = null
        loadDetail(order.id)
    }

    fun back() {
        selectedId.value = null
        detail.value = null
        balance.value = null
        detailError.value = null
        showPayment.value = false
    }

    fun loadDetail(orderId: String) {
        viewModelScope.launch {
            detailLoading.value = true
            runCatching {
                val d = api.orderDetail(orderId)
                // Falha no saldo não impede a exibição dos detalhes.
                val b = runCatching { api.orderBalance(orderId) }.getOrNull()
                d to b
            }
                // A reply for an order that is no longer open (the user went back to another) is
                // dropped; that order's own load clears detailLoading.
                .also { if (selectedId.value != orderId) return@launch }
                .onSuccess { (d, b) ->
                    detail.value = d
                    balance.value = b
                    detailError.value = null
                }
                .onFailure { detailError.value = "Falha ao carregar a conta." }
            detailLoading.value = false
        }
    }

    /**
     * Ações na conta aberta: muta o backend, recarrega os detalhes e atualiza
     * a lista em segundo plano.
     */
    private fun itemAction(orderId: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            detailLoading.value = true
            runCatching { block() }
                .onSuccess {
                    detailError.value = null
                    // loadDetail clears detailLoading itself when it finishes, so only the failure
                    // path clears it here.
                    loadDetail(orderId)
                    // A silent refresh keeps the current list and error if the reload fails.
                    refresh(silent = true)
                }
                .onFailure {
                    detailError.value = actionError(it)
                    detailLoading.value = false
                }
        }
    }

    /** +/- quantidade; chegando a zero o item é cancelado com motivo. */
    fun changeQuantity(item: OrderItemResponse, delta: Int) {
        // With no order selected, nothing is sent.
        val id = selectedId.value ?: return
        val newQty = item.quantity + delta
        itemAction(id) {
            // Reaching zero or below cancels the item instead of updating it. For example,
            // quantity 1 with delta -1 gives 0, which cancels.
            if (newQty <= 0) {
                api.cancelOrderItem(id, item.id, "Removido pelo gestor (app)")
            } else {
                api.updateItemQuantity(id, item.id, newQty)
            }
        }
    }

    fun removeItem(item: OrderItemResponse) {
        val id = selectedId.value ?: return
        itemAction(id) { api.cancelOrderItem(id, item.id, "Removido pelo gestor (app)") }
    }

    fun markCourtesy(item: OrderItemResponse) {
        val id = selectedId.value ?: return
        itemAction(id) { api.markItemCourtesy(id, item.id, "Cortesia pelo gestor (app)") }
    }

    /** Abre o diálogo de adicionar item; carrega o cardápio na primeira vez. */
    fun openAddItem() {
        detailError.value = null
        showAddItem.value = true
        // The menu is fetched only while the cached list is empty, so an empty or failed load is
        // retried on the next open.
        if (menu.value.isEmpty()) loadMenu()
    }

    fun closeAddItem() {
        showAddItem.value = false
    }

    private fun loadMenu() {
        viewModelScope.launch {
            menuLoading.value = true
            runCatching { api.availableItems() }
                .onSuccess {
                    menu.value = it
                    menuError.value = null
                }
                .onFailure { menuError.value = "Falha ao carregar o cardapio." }
            menuLoading.value = false
        }
    }

    /** Adiciona 1 unidade do item e fecha o diálogo. */
    fun addItemToBill(item: MenuItem) {
        val id = selectedId.value ?: return
        // The dialog closes before the request, and errors show up in detailError.
        showAddItem.value = false
        itemAction(id) {
            api.addItem(
                id,
                AddOrderItemRequest(
                    menuItemId = item.id,
                    quantity = 1,
                    skipKitchen = true,
                ),
            )
        }
    }

    /** Diálogos de taxa de serviço/couvert. */
    fun openEditService() {
        detailError.value = null
        editCharge.value = "SERVICE"
    }

    fun openEditCouvert() {
        detailError.value = null
        editCharge.value = "COUVERT"
    }

    fun closeEditCharge() {
        editCharge.value = null
    }

    fun applyServicePercent(percent: Double) {
        val id = selectedId.value ?: return
        editCharge.value = null
        itemAction(id) {
            // Setting a percentage also turns off the service waiver. Couvert works the same way
            // below.
            api.updateCharges(id, OrderChargesRequest(serviceChargePercent = percent, serviceChargeWaived = false))
        }
    }

    fun applyCouvert(amount: Double) {
        val id = selectedId.value ?: return
        editCharge.value = null
        itemAction(id) {
            api.updateCharges(id, OrderChargesRequest(couvertAmount = amount, couvertWaived = false))
        }
    }

    /** Dispensa da taxa de serviço; não abre o diálogo. */
    fun setServiceWaived(waived: Boolean) {
        val id = selectedId.value ?: return
        itemAction(id) { api.updateCharges(id, OrderChargesRequest(serviceChargeWaived = waived)) }
    }

    fun setCouvertWaived(waived: Boolean) {
        val id = selectedId.value ?: return
        itemAction(id) { api.updateCharges(id, OrderChargesRequest(couvertWaived = waived)) }
    }

    /** Reimpressão da conta na impressora térmica. */
    fun openPrint() {
        printResult.value = null
        showPrint.value = true
    }

    fun closePrint() {
        showPrint.value = false
    }

    fun printThermal(host: String, port: Int) {
        val d = detail.value ?: return
        // While a print is still running, repeated taps are ignored.
        if (printing.value) return
        // Host and port are saved before printing, so they are kept even if the print fails.
        AppConfig.printerHost = host
        AppConfig.printerPort = port
        viewModelScope.launch {
            printing.value = true
            val message = thermalPrint(host, port, buildReceiptText(d))
            // A null result from thermalPrint counts as success. Any other string is shown as it
            // is.
            printResult.value = message ?: "Conta enviada para a impressora."
            printing.value = false
        }
    }

    /** Abre o diálogo de pagamento. */
    fun openPayment() {
        detailError.value = null
        showPayment.value = true
    }

    fun cancelPayment() {
        showPayment.value = false
    }

    /**
     * Registra o pagamento pelo saldo restante e fecha a conta. Em sucesso
     * volta à lista com um aviso.
     */
    fun finalize(method: String) {
        val orderId = selectedId.value ?: return
        val d = detail.value ?: return
        // Blocks a second payment while one is in flight.
        if (paying.value) return
        // Uses the freshest remaining amount available: the balance endpoint, then the detail's
        // remainingBalance, then the total, else 0.0. For example, if the balance failed to load
        // and remainingBalance is 42.5, 42.5 is paid.
        val amount = balance.value?.remaining ?: d.remainingBalance ?: d.total ?: 0.0
        viewModelScope.launch {
            paying.value = true
            detailError.value = null
            runCatching {
                // Payment is recorded before the order is closed. A failure in either call goes to
                // onFailure, and the view stays on this order. Nothing is paid when nothing
                // remains, as on a retry after the payment went through and closing failed.
                if (amount > 0.0) api.addPayment(orderId, PaymentRequest(method, amount))
                api.closeOrder(orderId)
            }
                .onSuccess {
                    paying.value = false
                    showPayment.value = false
                    selectedId.value = null
                    detail.value = null
                    balance.value = null
                    // Uses d, which was captured before detail was cleared, so the order number is
                    // still available.
                    closedMessage.value = "Conta #${d.orderNumber} finalizada."
                    // Mesa encerrada sai da lista no fundo.
                    refresh(silent = true)
                }
                .onFailure {
                    // The payment may have gone through before closing failed, so the balance is
                    // reloaded before a retry can pay again.
                    runCatching { api.orderBalance(orderId) }.onSuccess { b -> balance.value = b }
                    paying.value = false
                    detailError.value = actionError(it)
                }
        }
    }

    private fun actionError(t: Throwable): String =
        when ((t as? ApiHttpException)?.code) {
            403 -> "Esta acao exige papel de gerente."
            409 -> "O backend recusou a acao (o estado da conta mudou?)."
            else -> "A acao falhou - tente de novo."
        }

    // ---------------- Aba "Finalizadas Hoje" ----------------
    /** ABERTAS | FINALIZADAS. */
    val tab = MutableStateFlow("ABERTAS")
    val closed = MutableStateFlow<List<OrderResponse>>(emptyList())
    val closedLoading = MutableStateFlow(false)

    fun setTab(value: String) {
        tab.value = value
        // Only the FINALIZADAS tab reloads its list, and it does so each time it is selected.
        if (value == "FINALIZADAS") loadClosed()
    }

    fun loadClosed() {
        viewModelScope.launch {
            closedLoading.value = true
            runCatching { api.closedOrdersToday() }
                .onSuccess {
                    closed.value = it
                    // Shares error with the open-orders list, so a success here clears an error
                    // from that list too.
                    error.value = null
                }
                .onFailure { error.value = "Falha ao carregar as contas finalizadas." }
            closedLoading.value = false
        }
    }
}
