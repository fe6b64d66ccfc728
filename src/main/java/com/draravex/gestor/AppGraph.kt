/*
 * Constructs the app's services once, sharing one AuthService and one SessionManager among the
 * objects that use them.
 */
package com.draravex.gestor

import com.draravex.gestor.data.AuthService
import com.draravex.gestor.data.CepClient
import com.draravex.gestor.data.GestorApi
import com.draravex.gestor.data.OidcFlow
import com.draravex.gestor.data.SessionManager
import com.draravex.gestor.data.buildAuthHttpClient
import com.draravex.gestor.data.buildHttpClient

/**
 * Simple composition root.
 */
class AppGraph {
    val authService = AuthService(buildAuthHttpClient())
    /**
     * Relies on authService above; properties initialize top to bottom.
     */
    val api = GestorApi(buildHttpClient(authService))
    val cepClient = CepClient()
    val session = SessionManager(api)
    val oidc = OidcFlow(authService, session)
}
