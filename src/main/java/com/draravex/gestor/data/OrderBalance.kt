package com.draravex.gestor.data

/**
 * Saldo restante retornado pela API.
 */
@kotlinx.serialization.Serializable
data class OrderBalance(
    /** null quando o campo não vem na resposta. */
    val remaining: Double? = null
)
