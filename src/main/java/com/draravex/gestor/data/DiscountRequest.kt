package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * Body do pedido de desconto.
 *
 * Defaults como `null` em vez de 0.0 — combinados com `explicitNulls = false`
 * (configurado em `defaultJson`), só o campo que o caller preencheu vai no
 * JSON wire.
 */
@Serializable
data class DiscountRequest(
    val amount: Double? = null,
    val percent: Double? = null,
    val reason: String? = null,
)
