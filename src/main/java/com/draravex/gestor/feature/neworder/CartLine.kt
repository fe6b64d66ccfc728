package com.draravex.gestor.feature.neworder

import com.draravex.gestor.data.MenuItem

/** Linha do carrinho de um pedido novo. */
data class CartLine(
    val item: MenuItem,
    val quantity: Int,
    val notes: String?,
    val modifierIds: List<String>,
    val modifierLabel: String?,
    val unitPrice: Double,
)
