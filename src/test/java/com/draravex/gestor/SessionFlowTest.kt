/*
 * Calls SessionManager, OidcFlow and GestorApi directly, without screens, through one AppGraph
 * built on first use. token registers a token for a user with the test backend, with expiry
 * Long.MAX_VALUE, so a test can act as any of its users. Session values sit in AppConfig (bearer
 * token, tenant, restaurant, pending code verifier and state); the tests set these before a call
 * and check them after it.
 */
package com.draravex.gestor

import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.data.ApiHttpException
import com.draravex.gestor.data.DiscountRequest
import com.draravex.gestor.data.SessionState
import com.draravex.gestor.data.TenantSummary
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The branches of SessionManager and OidcFlow, and GestorApi's calls that no screen uses yet. */
class SessionFlowTest : AppTest() {
    private val graph by lazy { AppGraph() }

    /**
     * For "u-admin" this returns "t-u-admin".
     */
    private fun token(user: String) = "t-$user".also { backend.acceptToken(it, user, Long.MAX_VALUE) }

    @Test
    fun bootstrapForgetsATokenTheBackendRefuses() = runBlocking {
        AppConfig.bearerToken = "unknown"
        // The backend refuses the unknown token, so bootstrap signs out and clears the stored
        // token.
        graph.session.bootstrap()
        assertEquals(SessionState.SignedOut, graph.session.state.value)
        assertNull(AppConfig.bearerToken)
    }

    @Test
    fun tenantAndRestaurantChoices() = runBlocking {
        val session = graph.session
        session.signInWithToken(token("u-admin"))
        // The admin user has several tenants, so sign-in stops at the tenant picker.
        val picking = session.state.value as SessionState.NeedsTenant
        // A tenant outside the user's list returns false and leaves both the state and
        // AppConfig.tenantId untouched.
        assertFalse(session.selectTenant(TenantSummary("t-x", "Desconhecido")))
        assertEquals(picking, session.state.value)
        assertNull(AppConfig.tenantId)
        session.selectTenant(picking.user.tenants!!.first { it.id == "t-norte" })
        // A tenant with one restaurant goes straight in.
        assertEquals("r-norte", (session.state.value as SessionState.Ready).restaurant.id)
        // Changing context returns to the very same tenant-picker state.
        session.changeContext()
        assertEquals(picking, session.state.value)

        // A remembered restaurant wins over the picker.
        AppConfig.restaurantId = "r-praia"
        session.signInWithToken(token("u-owner"))
        assertEquals("r-praia", (session.state.value as SessionState.Ready).restaurant.id)
        session.changeContext()
        // With the remembered restaurant set aside, the owner gets the picker with two
        // restaurants.
        assertEquals(2, (session.state.value as SessionState.NeedsRestaurant).restaurants.size)
    }

    @Test
    fun completeChecksTheRedirect() = runBlocking {
        val oidc = graph.oidc
        // Without a sign-in in progress a redirect is ignored.
        oidc.complete("com.draravex.gestor://auth?code=x&state=s")
        assertNull(oidc.error.value)
        // Sets the values a started sign-in stores, so complete reaches its checks.
        fun pending() { AppConfig.pendingCodeVerifier = "verifier"; AppConfig.pendingAuthState = "s" }
        pending()
        oidc.complete("com.draravex.gestor://auth?state=s")
        assertEquals("Resposta de autenticação sem código.", oidc.error.value)
        pending()
        // An unknown code shows the backend's own error text, clears the pending verifier and
        // leaves the session signed out.
        oidc.complete("com.draravex.gestor://auth?code=bogus&state=s")
        assertEquals("authorization code is unknown or already used", oidc.error.value)
        assertNull(AppConfig.pendingCodeVerifier)
        assertEquals(SessionState.SignedOut, graph.session.state.value)
    }

    @Test
    fun summaryAndDiscountAnswerFromTheBackend() = runBlocking {
        AppConfig.bearerToken = token("u-manager")
        AppConfig.tenantId = "t-sabor"
        AppConfig.restaurantId = "r-centro"
        val api = graph.api
        val summary = api.tablesSummary()
        assertEquals(6, summary.total)
        // Six tables in all, four of them FREE.
        assertEquals(4, summary.byStatus["FREE"])
        val order = api.activeOrders().first { it.orderNumber == 1 }
        api.applyDiscount(order.id, DiscountRequest(percent = 10.0, reason = "cliente"))
        // A 10% discount comes back as 16.78; after removing it the order total is 184.58.
        assertEquals(16.78, api.orderDetail(order.id).discountAmount!!, 0.001)
        api.removeDiscount(order.id)
        assertEquals(184.58, api.orderDetail(order.id).total!!, 0.001)
        AppConfig.bearerToken = token("u-waiter")
        // runCatching captures the waiter's refusal; the cast fails the test if any other
        // exception was thrown.
        val refused = runCatching { api.applyDiscount(order.id, DiscountRequest(amount = 5.0)) }.exceptionOrNull()
        assertEquals(403, (refused as ApiHttpException).code)
    }
}
