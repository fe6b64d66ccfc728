package com.draravex.gestor.data

/** Endereço resolvido a partir de um CEP pelo ViaCEP. */
data class CepAddress(
    val street: String,
    val neighborhood: String,
    val city: String,
    val state: String,
)
