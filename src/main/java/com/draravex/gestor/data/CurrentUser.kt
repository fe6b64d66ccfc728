package com.draravex.gestor.data

import kotlinx.serialization.Serializable

/**
 * The signed-in user from GET /api/auth/me. tenants is filled for SUPER_ADMIN only; restaurants
 * lists the units the user may work in.
 */
@Serializable
data class CurrentUser(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val role: String? = null,
    val tenantId: String? = null,
    val tenants: List<TenantSummary>? = null,
    val restaurants: List<RestaurantSummary> = emptyList(),
)
