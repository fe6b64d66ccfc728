/*
 * Holds the application Context globally; reading it before assignment throws.
 */
package com.draravex.gestor.core

import android.content.Context

object AndroidAppContext {
    lateinit var app: Context
}
