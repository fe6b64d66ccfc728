package com.draravex.gestor.core

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Bridges the OAuth redirect received by MainActivity to the collectors of
 * [redirects].
 */
object AuthBridge {
    /**
     * replay = 1 keeps the latest redirect for a collector that subscribes after delivery, as on a
     * cold start.
     */
    val redirects = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 1)

    fun deliver(uri: String) {
        // Never suspends. With replay the newest URI replaces an older unconsumed one.
        redirects.tryEmit(uri)
    }
}
