/*
 * Runs a session state machine that moves from SignedOut through tenant and restaurant choice to
 * Ready, and publishes each step through a StateFlow. Every transition also writes the matching
 * tokens and ids into AppConfig, so the config tracks the published state. bootstrap or
 * signInWithToken start the flow through api.me(); selectTenant and selectRestaurant move it
 * forward; changeContext steps back without signing out; signOut clears it.
 */
package com.draravex.gestor.data

import com.draravex.gestor.core.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Orchestrates the auth session + tenant/restaurant selection. */
class SessionManager(private val api: GestorApi) {
    private val _state = MutableStateFlow<SessionState>(SessionState.SignedOut)
    val state: StateFlow<SessionState> = _state

    suspend fun bootstrap() {
        // Without a stored bearer token no network call is made.
        if (AppConfig.bearerToken == null) { _state.value = SessionState.SignedOut; return }
        runCatching { api.me() }.onSuccess { applyUser(it) }.onFailure {
            // If me() fails, all three token fields are cleared and the state drops to SignedOut.
            AppConfig.bearerToken = null; AppConfig.refreshToken = null; AppConfig.tokenExpiresAt = null
            _state.value = SessionState.SignedOut
        }
    }

    /** Sign in with an existing access token and load the current user. */
    suspend fun signInWithToken(accessToken: String) {
        AppConfig.bearerToken = accessToken
        applyUser(api.me())
    }

    /** Choose which tenant to operate on; then load and select its restaurant. */
    suspend fun selectTenant(tenant: TenantSummary): Boolean {
        val current = _state.value
        // Only valid from NeedsTenant; from any other state it returns false and leaves AppConfig
        // untouched.
        val user = (current as? SessionState.NeedsTenant)?.user ?: return false
        AppConfig.tenantId = tenant.id
        // Clearing restaurantId means no remembered restaurant can match, so a restaurant is
        // picked automatically only when the tenant has exactly one active restaurant.
        AppConfig.restaurantId = null
        return runCatching { api.restaurants() }.onSuccess { list ->
            enterRestaurantStep(user, list.filter { it.active })
        }.onFailure {
            // On failure the state stays NeedsTenant, so the tenant pick can be retried.
            AppConfig.tenantId = null
        }.isSuccess
    }

    fun selectRestaurant(restaurant: RestaurantSummary) {
        val current = _state.value
        // Calls made in SignedOut or NeedsTenant are ignored.
        if (current is SessionState.NeedsRestaurant) {
            AppConfig.restaurantId = restaurant.id
            _state.value = SessionState.Ready(current.user, restaurant)
        } else if (current is SessionState.Ready) {
            AppConfig.restaurantId = restaurant.id
            _state.value = SessionState.Ready(current.user, restaurant)
        }
    }

    /** Drop the tenant/restaurant context but keep the auth session, so SUPER_ADMIN can switch. */
    fun changeContext() {
        val user = when (val current = _state.value) {
            is SessionState.Ready -> current.user
            is SessionState.NeedsRestaurant -> current.user
            is SessionState.NeedsTenant -> current.user
            else -> return
        }
        AppConfig.restaurantId = null
        // Uses the same rule as applyUser for deciding who gets the tenant picker.
        if (user.role == "SUPER_ADMIN" && !user.tenants.isNullOrEmpty()) {
            AppConfig.tenantId = null
            _state.value = SessionState.NeedsTenant(user)
        } else {
            // Non-admins never get a tenant picker: offer their unit list to pick again.
            _state.value = SessionState.NeedsRestaurant(user, user.restaurants.filter { it.active })
        }
    }

    fun signOut() {
        AppConfig.bearerToken = null; AppConfig.refreshToken = null; AppConfig.tokenExpiresAt = null
        // tenantId is left as it is here.
        AppConfig.restaurantId = null
        _state.value = SessionState.SignedOut
    }

    private fun applyUser(user: CurrentUser) {
        if (user.role == "SUPER_ADMIN" && !user.tenants.isNullOrEmpty()) {
            // Force the tenant pick every time instead of reusing a remembered tenantId.
            AppConfig.tenantId = null
            AppConfig.restaurantId = null
            _state.value = SessionState.NeedsTenant(user)
            return
        }
        // Non-admins, and SUPER_ADMIN users with no tenants, keep the tenantId that comes with the
        // user.
        AppConfig.tenantId = user.tenantId
        enterRestaurantStep(user, user.restaurants.filter { it.active })
    }

    private fun enterRestaurantStep(user: CurrentUser, restaurants: List<RestaurantSummary>) {
        val pickId = AppConfig.restaurantId
        // With a remembered "r2" among active [r1, r2], r2 is chosen. With no match and only [r1],
        // r1 is chosen. With no match and two or zero restaurants, the state becomes
        // NeedsRestaurant.
        val remembered = restaurants.firstOrNull { it.id == pickId }
        // singleOrNull gives null for both an empty list and a list with more than one entry.
        val target = remembered ?: restaurants.singleOrNull()
        if (target != null) {
            AppConfig.restaurantId = target.id
            _state.value = SessionState.Ready(user, target)
        } else {
            _state.value = SessionState.NeedsRestaurant(user, restaurants)
        }
    }
}
