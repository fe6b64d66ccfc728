package com.draravex.gestor.feature.tables

/** Mudança de layout de uma mesa: posição e forma. */
data class LayoutChange(val id: String, val posX: Double, val posY: Double, val shape: String?)
