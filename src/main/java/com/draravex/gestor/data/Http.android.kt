/*
 * Supplies OkHttp as the engine that both buildHttpClient and buildAuthHttpClient construct their
 * clients with.
 */
package com.draravex.gestor.data

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

internal fun httpEngine(): HttpClientEngineFactory<*> = OkHttp
