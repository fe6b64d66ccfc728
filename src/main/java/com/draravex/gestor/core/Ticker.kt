/*
 * Shares one flow that emits the current instant about every second. Replay of 1 gives late
 * collectors the latest value at once. The loop stops 5 s after the last subscriber leaves.
 */
package com.draravex.gestor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Ticker de 1s compartilhado. */
fun secondTicker(scope: CoroutineScope): Flow<Instant> = flow {
    while (true) {
        emit(Clock.System.now())
        delay(1_000)
    }
}.shareIn(scope, SharingStarted.WhileSubscribed(5_000), replay = 1)
