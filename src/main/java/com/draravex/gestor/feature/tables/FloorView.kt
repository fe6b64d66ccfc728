/*
 * Lists the two ways the tables floor can be shown.
 */
package com.draravex.gestor.feature.tables

enum class FloorView { GRID, SALAO }
