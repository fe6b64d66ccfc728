package com.draravex.gestor.feature.kitchen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draravex.gestor.core.secondTicker
import com.draravex.gestor.data.GestorApi
import com.draravex.gestor.data.KitchenOrder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Painel de cozinha / KDS. Mostra os pedidos de cozinha ordenados pelo envio e
 * atualiza sozinho a cada poucos segundos.
 */
class KitchenViewModel(private val api: GestorApi) : ViewModel() {

    val orders = MutableStateFlow<List<KitchenOrder>>(emptyList())

    /** Ligado só em carga não silenciosa; desligado ao fim de cada carga. */
    val loading = MutableStateFlow(true)

    val error = MutableStateFlow<String?>(null)

    /** Relógio local que avança a cada segundo. */
    val now: StateFlow<Instant> = secondTicker(viewModelScope)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Clock.System.now())

    init {
        refresh()
        viewModelScope.launch {
            while (true) {
                // Polls every 10 seconds until viewModelScope is cancelled; silent, so the list
                // doesn't flash the loading state.
                delay(10_000L)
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
            runCatching { api.kitchenOrders() }
                .onSuccess {
                    if (load != loads) return@onSuccess
                    // Orders without sentAt are sorted as an empty string, so they come before
                    // every order that has one.
                    orders.value = it.sortedBy { o -> o.sentAt.orEmpty() }
                    error.value = null
                }
                .onFailure { if (!silent) error.value = "Falha ao carregar a cozinha." }
            // Cleared after every load, silent or not, whether it succeeded or failed.
            loading.value = false
        }
    }

    fun itemReady(itemId: String) = action { api.kitchenItemReady(itemId) }
    fun itemServed(itemId: String) = action { api.kitchenItemServed(itemId) }
    fun orderReady(orderId: String) = action { api.kitchenOrderReady(orderId) }

    /** Roda uma ação e, em sucesso, recarrega o painel pra refletir o resultado. */
    private fun action(block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { refresh(silent = true) }
                .onFailure { error.value = "A ação falhou - tente de novo." }
        }
    }
}
