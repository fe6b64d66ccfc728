/*
 * Keeps the list of active orders for the queue screen and publishes it, along with loading and
 * error flags, as state flows. Each refresh fetches active orders from the API and sorts them by
 * opening time. Init loads once and then polls silently every 15 s. Sending to the kitchen or
 * requesting the bill calls the API and, on success, starts a silent refresh.
 */
package com.draravex.gestor.feature.queue

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.draravex.gestor.core.secondTicker
import com.draravex.gestor.data.GestorApi
import com.draravex.gestor.data.OrderResponse

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class QueueViewModel(private val api: GestorApi) : ViewModel() {
    val orders = MutableStateFlow<List<OrderResponse>>(emptyList())
    val loading = MutableStateFlow(true)
    val error = MutableStateFlow<String?>(null)

    /** Tick de 1 s. */
    val now: StateFlow<Instant> = secondTicker(viewModelScope).stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), Clock.System.now(),
    )

    init {
        refresh()
        // Auto-reload silencioso a cada 15 s (polling).
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled as the ViewModel is cleared.
            while (true) {
                delay(15_000)
                refresh(silent = true)
            }
        }
    }

    /** Numbers each load, so a reply that a later load overtook is dropped. */
    private var loads = 0

    fun refresh(silent: Boolean = false) {
        val load = ++loads
        viewModelScope.launch {
            if (!silent) loading.value = true
            runCatching { api.activeOrders() }
                .onSuccess {
                    // A reply whose load number no longer matches the counter is dropped, but
                    // failures skip this check.
                    if (load != loads) return@onSuccess
                    // A null openedAt sorts as an empty string, so those orders come first.
                    orders.value = it.sortedBy { o -> o.openedAt ?: "" }
                    error.value = null
                }
                .onFailure { if (!silent) error.value = "Falha ao carregar a fila." }
            // This runs even for dropped or failed loads, so the spinner always stops.
            loading.value = false
        }
    }

    fun sendToKitchen(order: OrderResponse) {
        viewModelScope.launch {
            runCatching { api.sendToKitchen(order.id) }
                .onSuccess { refresh(silent = true) }
                .onFailure { error.value = "Não deu para enviar o pedido #${order.orderNumber}." }
        }
    }

    fun requestBill(order: OrderResponse) {
        viewModelScope.launch {
            runCatching { api.requestBill(order.id) }
                .onSuccess { refresh(silent = true) }
                .onFailure { error.value = "Não deu para pedir a conta do #${order.orderNumber}." }
        }
    }
}
