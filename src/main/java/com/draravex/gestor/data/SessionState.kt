/*
 * Models sign-in progress as four states; every state except SignedOut carries the user, with
 * NeedsRestaurant holding a restaurant list and Ready a single restaurant.
 */
package com.draravex.gestor.data

sealed interface SessionState {
    data object SignedOut : SessionState
    data class NeedsTenant(val user: CurrentUser) : SessionState
    data class NeedsRestaurant(val user: CurrentUser, val restaurants: List<RestaurantSummary>) : SessionState
    data class Ready(val user: CurrentUser, val restaurant: RestaurantSummary) : SessionState
}
