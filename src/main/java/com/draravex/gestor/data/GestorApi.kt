package com.draravex.gestor.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.encodeURLParameter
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

/**
 * Wrapper tipado sobre os endpoints do backend usados pelo Gestor.
 */
class GestorApi(private val client: HttpClient) {

    /** GET /api/auth/me */
    suspend fun me(): CurrentUser =
        client.get("/api/auth/me").body()

    /** GET /api/restaurants */
    suspend fun restaurants(): List<RestaurantSummary> =
        client.get("/api/restaurants").body()

    // ─── KDS ─────────────────────────────────────────────────────────────────

    /** GET /api/kitchen/orders */
    suspend fun kitchenOrders(): List<KitchenOrder> =
        client.get("/api/kitchen/orders").body()

    /** POST /api/kitchen/items/{id}/ready */
    suspend fun kitchenItemReady(itemId: String) {
        // Actions with no result never read the response body; okOrThrow is the single place the
        // call's outcome is checked. The same pattern repeats for every Unit-returning call below.
        client.post("/api/kitchen/items/$itemId/ready").okOrThrow()
    }

    /** POST /api/kitchen/orders/{id}/ready */
    suspend fun kitchenOrderReady(orderId: String) {
        client.post("/api/kitchen/orders/$orderId/ready").okOrThrow()
    }

    /** POST /api/kitchen/items/{id}/served */
    suspend fun kitchenItemServed(itemId: String) {
        client.post("/api/kitchen/items/$itemId/served").okOrThrow()
    }

    // ─── Pedidos / pagamentos ────────────────────────────────────────────────

    /** GET /api/orders/active — pedidos abertos. */
    suspend fun activeOrders(): List<OrderResponse> =
        client.get("/api/orders/active").body()

    /** GET /api/orders/closed — pedidos fechados hoje. */
    suspend fun closedOrdersToday(): List<OrderResponse> =
        client.get("/api/orders/closed").body()

    /** GET /api/orders/{id}/detail */
    suspend fun orderDetail(id: String): OrderDetailResponse =
        client.get("/api/orders/$id/detail").body()

    /** POST /api/orders — abre nova comanda. */
    suspend fun openOrder(request: OpenOrderRequest?): OrderResponse =
        client.post("/api/orders") { setBody(request) }.body()

    /** POST /api/orders/{id}/items — adiciona item. */
    suspend fun addItem(orderId: String, request: AddOrderItemRequest?): OrderItemResponse =
        client.post("/api/orders/$orderId/items") { setBody(request) }.body()

    /** POST /api/orders/{id}/send-to-kitchen — envia a comanda para a cozinha. */
    suspend fun sendToKitchen(orderId: String) {
        client.post("/api/orders/$orderId/send-to-kitchen").okOrThrow()
    }

    /** POST /api/orders/{id}/send-items-to-kitchen — envia itens à cozinha. */
    suspend fun sendItemsToKitchen(orderId: String) {
        client.post("/api/orders/$orderId/send-items-to-kitchen").okOrThrow()
    }

    /** DELETE /api/orders/{id}/items/{itemId}?reason=... — remove item com motivo. */
    suspend fun removeOrderItem(orderId: String, itemId: String, reason: String) {
        // Only the reason is URL-encoded, because free text with spaces, '&' or '#' would
        // otherwise break the query string. orderId and itemId are inserted raw, as in every path
        // here, so they must not contain '/', '?' or '#'.
        val path = "/api/orders/$orderId/items/$itemId?reason=${reason.encodeURLParameter()}"
        client.delete(path).okOrThrow()
    }

    /** POST /api/orders/{id}/items/{itemId}/cancel — cancela item com motivo. */
    suspend fun cancelOrderItem(orderId: String, itemId: String, reason: String) {
        client.post("/api/orders/$orderId/items/$itemId/cancel") {
            // Unlike removeOrderItem, the reason travels in the request body here rather than in
            // the query, so it is passed unencoded.
            setBody(ReasonRequest(reason))
        }.okOrThrow()
    }

    /** PUT /api/orders/{id}/items/{itemId}/quantity — ajuste de quantidade. */
    suspend fun updateItemQuantity(orderId: String, itemId: String, quantity: Int) {
        client.put("/api/orders/$orderId/items/$itemId/quantity") {
            // The quantity is sent as given. Zero or negative values are not rejected on this
            // side.
            setBody(UpdateQuantityRequest(quantity))
        }.okOrThrow()
    }

    /** PUT /api/orders/{id}/charges */
    suspend fun updateCharges(orderId: String, request: OrderChargesRequest?) {
        // The request is nullable and handed straight to setBody. No body is built or defaulted
        // here when it is null.
        client.put("/api/orders/$orderId/charges") { setBody(request) }.okOrThrow()
    }

    /** PATCH /api/tables/{id}/status */
    suspend fun updateTableStatus(tableId: String, status: String) {
        // The status is a free string with no allowed set checked here. Any value reaches the
        // backend unchanged.
        client.patch("/api/tables/$tableId/status") {
            setBody(TableStatusUpdateRequest(status))
        }.okOrThrow()
    }

    /** POST /api/orders/{id}/request-bill */
    suspend fun requestBill(orderId: String) {
        client.post("/api/orders/$orderId/request-bill").okOrThrow()
    }

    /** GET /api/orders/{id}/balance — saldo do pedido. */
    suspend fun orderBalance(orderId: String): OrderBalance =
        client.get("/api/orders/$orderId/balance").body()

    /** POST /api/orders/{id}/items/{itemId}/courtesy — marca item como cortesia da casa. */
    suspend fun markItemCourtesy(orderId: String, itemId: String, reason: String) {
        // The courtesy reason uses the same ReasonRequest body as cancelOrderItem, so both
        // endpoints receive it in the same shape.
        client.post("/api/orders/$orderId/items/$itemId/courtesy") {
            setBody(ReasonRequest(reason))
        }.okOrThrow()
    }

    /** POST /api/orders/{id}/discount */
    suspend fun applyDiscount(orderId: String, request: DiscountRequest?) {
        client.post("/api/orders/$orderId/discount") { setBody(request) }.okOrThrow()
    }

    /** DELETE /api/orders/{id}/discount */
    suspend fun removeDiscount(orderId: String) {
        client.delete("/api/orders/$orderId/discount").okOrThrow()
    }

    /** POST /api/orders/{id}/payments */
    suspend fun addPayment(orderId: String, request: PaymentRequest?): PaymentResponse =
        client.post("/api/orders/$orderId/payments") { setBody(request) }.okOrThrow().body()

    /** POST /api/orders/{id}/close */
    suspend fun closeOrder(orderId: String) {
        client.post("/api/orders/$orderId/close").okOrThrow()
    }

    /** GET /api/tables */
    suspend fun tables(): List<RestaurantTable> =
        client.get("/api/tables").body()

    /** GET /api/tables/summary */
    suspend fun tablesSummary(): TableStatusSummary =
        client.get("/api/tables/summary").body()

    /** PUT /api/tables/{id}/position — salva posição X/Y e shape. */
    suspend fun updateTablePosition(tableId: String, posX: Double?, posY: Double?, shape: String?) {
        client.put("/api/tables/$tableId/position") {
            // Null fields are forwarded as null (and left out of the JSON), so a null shape keeps
            // the stored one.
            setBody(TablePositionRequest(posX, posY, shape))
        }.okOrThrow()
    }

    /** GET /api/menu/categories/flat */
    suspend fun categoriesFlat(): List<MenuCategory> =
        client.get("/api/menu/categories/flat").body()

    /** GET /api/menu/items/available */
    suspend fun availableItems(): List<MenuItem> =
        client.get("/api/menu/items/available").body()

    /** GET /api/menu/items/{id} */
    suspend fun menuItemDetail(id: String): MenuItemDetail =
        client.get("/api/menu/items/$id").body()
}
