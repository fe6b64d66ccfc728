package com.draravex.gestor.data

import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * Aplicada em calls do Ktor HttpResponse antes do `.body()`. Converte
 * status fora da faixa de sucesso em [ApiHttpException].
 */
internal suspend fun HttpResponse.okOrThrow(): HttpResponse {
    // Non-2xx statuses throw before the body is decoded; only the code is kept.
    if (!status.isSuccess()) throw ApiHttpException(status.value)
    return this
}
