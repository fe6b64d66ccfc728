package com.draravex.gestor.core

/** Severity for aging items. */
enum class ElapsedSeverity { OK, WARN, DANGER }
