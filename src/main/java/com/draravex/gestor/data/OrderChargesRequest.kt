package com.draravex.gestor.data

/**
 * Corpo com taxa de serviço e couvert; campos não informados ficam null.
 */
@kotlinx.serialization.Serializable
data class OrderChargesRequest(
    val serviceChargePercent: Double? = null,
    val serviceChargeWaived: Boolean? = null,
    val couvertAmount: Double? = null,
    val couvertWaived: Boolean? = null
)
