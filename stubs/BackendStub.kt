// Stand-in for the Gestor backend API (tests and the start example): the /api endpoints GestorApi calls, with the
// same paths, methods, JSON shapes and headers (Authorization: Bearer, X-Tenant-Id, X-Restaurant-Id). State lives in
// memory per restaurant, seeded from stubs/seed.json; bearer tokens are the ones IdentityStub registers.
package com.draravex.gestor.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

private val codec = Json { ignoreUnknownKeys = true; encodeDefaults = true }
private val MANAGERS = setOf("SUPER_ADMIN", "OWNER", "MANAGER")
private val ORDER_TYPES = setOf("DINE_IN", "COUNTER", "TAKEAWAY", "DELIVERY")
private val TABLE_STATUSES = setOf("FREE", "OCCUPIED", "RESERVED", "CLEANING", "DISABLED")
private val SHAPES = setOf("ROUND", "SQUARE", "RECT")
private val IN_KITCHEN = setOf("SENT", "PREPARING", "READY")
private fun r2(v: Double) = Math.round(v * 100) / 100.0
private fun newId() = UUID.randomUUID().toString()
private inline fun <reified T> T.enc() = codec.encodeToJsonElement(this)
private inline fun <reified T> body(c: Call): T =
    codec.decodeFromString(c.body.ifBlank { throw HttpError(400, "request body required") })

// ─── Seed shapes (seed.json); menu and floor objects are also the live state ────────────────────────────────────

@Serializable private class Seed(val tenants: List<Tenant>, val users: List<User>, val restaurants: List<Restaurant>)
@Serializable private class Tenant(val id: String, val name: String, val slug: String? = null, val plan: String? = null, val status: String? = null)
@Serializable private class User(
    val id: String, val name: String, val email: String, val role: String, val tenantId: String? = null,
    val tenantIds: List<String> = emptyList(), val restaurantIds: List<String> = emptyList(),
)
@Serializable private class Area(val id: String, val name: String)
@Serializable private class Table(
    val id: String, val number: String, val name: String? = null, val areaId: String? = null, val capacity: Int? = null,
    var status: String = "FREE", var posX: Double? = null, var posY: Double? = null, var shape: String? = null,
) { @Transient var currentOrderId: String? = null }
@Serializable private class Category(val id: String, val name: String, val parentId: String? = null, val sortOrder: Int? = null, val active: Boolean = true)
@Serializable private class MenuItem(
    val id: String, val name: String, val price: Double, val categoryId: String? = null, val station: String? = null,
    val available: Boolean = true, val modifierGroupIds: List<String> = emptyList(),
)
@Serializable private class Modifier(val id: String, val name: String, val priceAdjustment: Double = 0.0)
@Serializable private class ModifierGroup(val id: String, val name: String, val minSelections: Int = 0, val maxSelections: Int? = null, val modifiers: List<Modifier>)
/** An order the seed opens through the same code as POST /api/orders (+ items, + send-to-kitchen). */
@Serializable private class SeedOrder(
    val orderType: String, val tableId: String? = null, val customerName: String? = null, val openedBy: String = "seed",
    val minutesAgo: Long = 0, val sent: Boolean = false, val items: List<AddItem>,
)
@Serializable private class Restaurant(
    val id: String, val tenantId: String, val name: String, val active: Boolean = true, val menuFrom: String? = null,
    val areas: List<Area> = emptyList(), val tables: List<Table> = emptyList(), var categories: List<Category> = emptyList(),
    var items: List<MenuItem> = emptyList(), var modifierGroups: List<ModifierGroup> = emptyList(),
    val openOrders: List<SeedOrder> = emptyList(),
) {
    @Transient val orders = mutableListOf<Order>()
    @Transient var lastNumber = 0
}

// ─── Request bodies ─────────────────────────────────────────────────────────────────────────────────────────────

@Serializable private class OpenReq(val tableId: String? = null, val orderType: String, val customerName: String? = null)
@Serializable private class SelMod(val modifierId: String)
@Serializable private class AddItem(
    val menuItemId: String, val quantity: Int = 1, val notes: String? = null,
    val modifiers: List<SelMod> = emptyList(), val skipKitchen: Boolean? = null,
)
@Serializable private class Qty(val quantity: Int)
@Serializable private class Reason(val reason: String)
@Serializable private class Discount(val amount: Double? = null, val percent: Double? = null, val reason: String? = null)
@Serializable private class Charges(
    val serviceChargePercent: Double? = null, val serviceChargeWaived: Boolean? = null,
    val couvertAmount: Double? = null, val couvertWaived: Boolean? = null,
)
@Serializable private class Pay(val method: String, val amount: Double, val tipAmount: Double? = null, val roomNumber: String? = null, val guestName: String? = null)
@Serializable private class TableStatus(val status: String)
@Serializable private class Position(val posX: Double? = null, val posY: Double? = null, val shape: String? = null)

// ─── Live orders ────────────────────────────────────────────────────────────────────────────────────────────────

private class Order(
    val id: String, val number: Int, val type: String, val tableId: String?, val customerName: String?,
    val openedBy: String, val openedAt: Instant,
) {
    var status = "OPEN"
    var closedAt: Instant? = null
    var closedBy: String? = null
    var discountAmount: Double? = null
    var discountPercent: Double? = null
    var servicePercent = if (type == "DINE_IN") 10.0 else 0.0
    var serviceWaived = false
    var couvert = 0.0
    var couvertWaived = false
    val items = mutableListOf<Line>()
    val payments = mutableListOf<Payment>()
    val open get() = status != "CLOSED" && status != "CANCELLED"
}

private class Line(val id: String, val menuItem: MenuItem, var quantity: Int, val unitPrice: Double, val notes: String?, val modifiers: List<Modifier>) {
    var status = "PENDING"
    var isCourtesy = false
    var sentAt: Instant? = null
    var readyAt: Instant? = null
    var servedAt: Instant? = null
    val total get() = r2(unitPrice * quantity)
}

@Serializable private class Payment(
    val id: String, val method: String, val amount: Double, val tipAmount: Double, val changeAmount: Double,
    val roomNumber: String?, val guestName: String?, val paidAt: String, val processedBy: String,
)

private class Bill(val subtotal: Double, val discount: Double, val service: Double, val total: Double, val paid: Double, val tip: Double) {
    val remaining = r2(total - paid)
}

private fun Order.bill(): Bill {
    val sub = r2(items.filter { it.status != "CANCELLED" && !it.isCourtesy }.sumOf { it.total })
    val disc = r2(discountAmount ?: discountPercent?.let { sub * it / 100 } ?: 0.0)
    val svc = if (serviceWaived) 0.0 else r2(sub * servicePercent / 100)
    val total = r2(sub - disc + svc + if (couvertWaived) 0.0 else couvert)
    return Bill(sub, disc, svc, total, r2(payments.sumOf { it.amount - it.changeAmount }), r2(payments.sumOf { it.tipAmount }))
}

private fun Order.requireOpen() { if (!open) throw HttpError(409, "order is $status") }

/** Order status follows its items; BILL_REQUESTED (and CLOSED) stay. */
private fun Order.update() {
    val live = items.filter { it.status != "CANCELLED" }.map { it.status }
    if (!open || status == "BILL_REQUESTED" || live.isEmpty()) return
    status = when {
        live.all { it == "SERVED" } -> "SERVED"
        live.all { it == "READY" || it == "SERVED" } -> "READY"
        "READY" in live -> "PARTIALLY_READY"
        "SENT" in live || "PREPARING" in live -> "SENT_TO_KITCHEN"
        else -> "OPEN"
    }
}

private fun Order.send(at: Instant) {
    requireOpen()
    items.filter { it.status == "PENDING" }.forEach { it.status = "SENT"; it.sentAt = at }
    update()
}

/** Kitchen step: SENT/PREPARING -> READY, or SENT/PREPARING/READY -> SERVED; anything else is 409. */
private fun Order.move(l: Line, to: String, at: Instant) {
    requireOpen()
    if (l.status !in (if (to == "READY") setOf("SENT", "PREPARING") else IN_KITCHEN)) throw HttpError(409, "item is ${l.status}")
    l.status = to
    if (to == "READY") l.readyAt = at else l.servedAt = at
    update()
}

private fun Line.toJson() = jsonOf(
    "id" to id, "menuItemId" to menuItem.id, "menuItemName" to menuItem.name, "stationName" to menuItem.station,
    "status" to status, "quantity" to quantity, "unitPrice" to unitPrice, "totalPrice" to total, "notes" to notes,
    "isCourtesy" to isCourtesy, "sentAt" to sentAt, "readyAt" to readyAt, "servedAt" to servedAt,
    "modifiers" to modifiers.map { jsonOf("id" to it.id, "modifierName" to it.name, "priceAdjustment" to it.priceAdjustment) },
)

// ─── Per-restaurant operations ──────────────────────────────────────────────────────────────────────────────────

private fun Restaurant.order(id: String) = orders.find { it.id == id } ?: throw HttpError(404, "order $id")
private fun Restaurant.table(id: String) = tables.find { it.id == id } ?: throw HttpError(404, "table $id")
private fun Restaurant.line(itemId: String): Pair<Order, Line> =
    orders.firstNotNullOfOrNull { o -> o.items.find { it.id == itemId }?.let { o to it } } ?: throw HttpError(404, "item $itemId")
private fun Restaurant.item(orderId: String, itemId: String): Pair<Order, Line> {
    val o = order(orderId)
    val l = o.items.find { it.id == itemId } ?: throw HttpError(404, "item $itemId")
    o.requireOpen()
    return o to l
}

private fun Restaurant.open(req: OpenReq, by: String, at: Instant): Order {
    if (req.orderType !in ORDER_TYPES) throw HttpError(400, "orderType must be one of $ORDER_TYPES")
    val table = if (req.orderType == "DINE_IN") table(req.tableId ?: throw HttpError(400, "tableId is required for DINE_IN")) else null
    if (table != null && (table.currentOrderId != null || table.status !in setOf("FREE", "RESERVED"))) {
        throw HttpError(409, "table ${table.number} is ${table.status}")
    }
    val o = Order(newId(), ++lastNumber, req.orderType, table?.id, req.customerName, by, at)
    orders += o
    table?.apply { status = "OCCUPIED"; currentOrderId = o.id }
    return o
}

private fun Restaurant.add(o: Order, req: AddItem, at: Instant): Line {
    o.requireOpen()
    val item = items.find { it.id == req.menuItemId } ?: throw HttpError(404, "menu item ${req.menuItemId}")
    if (!item.available) throw HttpError(409, "${item.name} is not available")
    if (req.quantity < 1) throw HttpError(400, "quantity must be at least 1")
    val groups = item.modifierGroupIds.mapNotNull { g -> modifierGroups.find { it.id == g } }
    val chosen = req.modifiers.map { s ->
        groups.flatMap { it.modifiers }.find { it.id == s.modifierId } ?: throw HttpError(400, "modifier ${s.modifierId} is not offered for ${item.name}")
    }
    groups.forEach { g ->
        val n = chosen.count { it in g.modifiers }
        if (n < g.minSelections || n > (g.maxSelections ?: n)) throw HttpError(400, "${g.name}: choose ${g.minSelections}..${g.maxSelections ?: "*"}")
    }
    val line = Line(newId(), item, req.quantity, r2(item.price + chosen.sumOf { it.priceAdjustment }), req.notes, chosen)
    if (req.skipKitchen == true) { line.status = "SERVED"; line.servedAt = at }
    o.items += line
    o.update()
    return line
}

private fun Restaurant.summary(o: Order): JsonObject {
    val b = o.bill()
    return jsonOf(
        "id" to o.id, "orderNumber" to o.number, "tableId" to o.tableId, "tableNumber" to tables.find { it.id == o.tableId }?.number,
        "customerName" to o.customerName, "orderType" to o.type, "status" to o.status, "source" to "APP",
        "subtotal" to b.subtotal, "discountAmount" to b.discount, "discountPercent" to o.discountPercent, "total" to b.total,
        "tipAmount" to b.tip, "paidAmount" to b.paid, "remainingBalance" to b.remaining,
        "openedBy" to o.openedBy, "closedBy" to o.closedBy, "openedAt" to o.openedAt, "closedAt" to o.closedAt,
    )
}

private fun Restaurant.detail(o: Order) = JsonObject(
    summary(o) + jsonOf(
        "serviceChargePercent" to o.servicePercent, "serviceChargeAmount" to o.bill().service, "serviceChargeWaived" to o.serviceWaived,
        "couvertAmount" to o.couvert, "couvertWaived" to o.couvertWaived, "items" to o.items.map { it.toJson() },
    ),
)

private fun Restaurant.kitchen(now: Instant) = orders.filter { it.open }.mapNotNull { o ->
    val lines = o.items.filter { it.status in IN_KITCHEN }.ifEmpty { return@mapNotNull null }
    val sent = lines.mapNotNull { it.sentAt }.minOrNull()
    val wait = sent?.let { Duration.between(it, now).seconds } ?: 0
    jsonOf(
        "orderId" to o.id, "orderNumber" to o.number, "tableNumber" to tables.find { it.id == o.tableId }?.number,
        "customerName" to o.customerName, "orderType" to o.type, "sentAt" to sent, "waitTimeSeconds" to wait,
        "isUrgent" to (wait > 20 * 60),
        "items" to lines.map {
            jsonOf(
                "itemId" to it.id, "orderId" to o.id, "orderNumber" to o.number, "name" to it.menuItem.name, "quantity" to it.quantity,
                "status" to it.status, "modifiers" to it.modifiers.map { m -> m.name }, "notes" to it.notes, "sentAt" to it.sentAt,
            )
        },
    )
}

private fun Restaurant.tableJson(t: Table) = JsonObject(
    t.enc().jsonObject + jsonOf("areaName" to areas.find { it.id == t.areaId }?.name, "currentOrderId" to t.currentOrderId),
)

private fun User.canSee(r: Restaurant) = if (role == "SUPER_ADMIN") r.tenantId in tenantIds else r.id in restaurantIds
private fun User.requireManager() { if (role !in MANAGERS) throw HttpError(403, "$role may not do this") }
private fun Restaurant.summary() = jsonOf("id" to id, "name" to name, "active" to active)

/** Matches a route (method, a space, then a path whose `*` segments match anything) against the call: those segment values, or null. */
private fun match(c: Call, route: String): List<String>? {
    val (method, pattern) = route.split(' ')
    val want = pattern.trim('/').split('/')
    val got = c.path.trim('/').split('/')
    if (method != c.method || want.size != got.size || want.indices.any { want[it] != "*" && want[it] != got[it] }) return null
    return want.indices.filter { want[it] == "*" }.map { got[it] }
}

class BackendStub(seed: File = File("stubs/seed.json")) {
    private val data = codec.decodeFromString<Seed>(seed.readText())
    private val tokens = HashMap<String, Pair<String, Long>>()
    /** Runs with each call's path before it is answered, outside the lock: a test can hold a reply here. */
    @Volatile internal var beforeReply: (String) -> Unit = {}
    private val server = StubServer { c -> beforeReply(c.path); synchronized(this) { handle(c) } }
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    init {
        data.restaurants.forEach { r ->
            data.restaurants.find { it.id == r.menuFrom }?.let { m -> r.categories = m.categories; r.items = m.items; r.modifierGroups = m.modifierGroups }
        }
        data.restaurants.forEach { r ->
            r.openOrders.forEach { s ->
                val at = Instant.now().minusSeconds(s.minutesAgo * 60)
                val o = r.open(OpenReq(s.tableId, s.orderType, s.customerName), s.openedBy, at)
                s.items.forEach { r.add(o, it, at) }
                if (s.sent) o.send(at)
            }
        }
    }

    fun start(port: Int = 0): BackendStub = apply { server.start(port) }
    fun stop() = server.stop()

    @Synchronized
    fun acceptToken(token: String, userId: String, expiresAtMillis: Long) { tokens[token] = userId to expiresAtMillis }

    internal fun hasUser(id: String) = data.users.any { it.id == id }

    private fun restaurant(c: Call, u: User): Restaurant {
        val id = c.header("X-Restaurant-Id") ?: throw HttpError(400, "X-Restaurant-Id header is required")
        val r = data.restaurants.find { it.id == id } ?: throw HttpError(404, "restaurant $id")
        if (!u.canSee(r) || c.header("X-Tenant-Id").let { it != null && it != r.tenantId }) throw HttpError(403, "no access to restaurant $id")
        return r
    }

    private fun handle(c: Call): Reply {
        val (userId, expires) = c.header("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] } ?: return Reply(401)
        val u = data.users.find { it.id == userId }
        if (u == null || expires < System.currentTimeMillis()) return Reply(401)
        val r by lazy { restaurant(c, u) }
        val now = Instant.now()
        val done = Reply(204)
        fun ok(body: Any?, code: Int = 200) = Reply(code, el(body))
        fun on(route: String) = match(c, route)

        on("GET /api/auth/me")?.let {
            val tenants = if (u.role == "SUPER_ADMIN") data.tenants.filter { it.id in u.tenantIds }.map { it.enc() } else null
            return ok(jsonOf("id" to u.id, "name" to u.name, "email" to u.email, "role" to u.role, "tenantId" to u.tenantId,
                "tenants" to tenants, "restaurants" to data.restaurants.filter { u.canSee(it) }.map { it.summary() }))
        }
        on("GET /api/restaurants")?.let {
            val tenant = c.header("X-Tenant-Id")
            if (tenant != null && tenant != u.tenantId && tenant !in u.tenantIds) throw HttpError(403, "no access to tenant $tenant")
            return ok(data.restaurants.filter { u.canSee(it) && (tenant == null || it.tenantId == tenant) }.map { it.summary() })
        }
        // Kitchen
        on("GET /api/kitchen/orders")?.let { return ok(r.kitchen(now)) }
        on("POST /api/kitchen/items/*/ready")?.let { (id) -> val (o, l) = r.line(id); o.move(l, "READY", now); return done }
        on("POST /api/kitchen/items/*/served")?.let { (id) -> val (o, l) = r.line(id); o.move(l, "SERVED", now); return done }
        on("POST /api/kitchen/orders/*/ready")?.let { (id) ->
            val o = r.order(id).apply { requireOpen() }
            o.items.filter { it.status == "SENT" || it.status == "PREPARING" }.forEach { o.move(it, "READY", now) }
            return done
        }
        // Orders
        on("GET /api/orders/active")?.let { return ok(r.orders.filter { it.open }.map { r.summary(it) }) }
        on("GET /api/orders/closed")?.let {
            val today = LocalDate.now()
            return ok(r.orders.filter { it.closedAt?.atZone(ZoneId.systemDefault())?.toLocalDate() == today }.map { r.summary(it) })
        }
        on("POST /api/orders")?.let { return ok(r.summary(r.open(body(c), u.name, now)), 201) }
        on("GET /api/orders/*/detail")?.let { (id) -> return ok(r.detail(r.order(id))) }
        on("GET /api/orders/*/balance")?.let { (id) -> return ok(jsonOf("remaining" to r.order(id).bill().remaining)) }
        on("POST /api/orders/*/items")?.let { (id) -> return ok(r.add(r.order(id), body(c), now).toJson(), 201) }
        on("POST /api/orders/*/send-to-kitchen")?.let { (id) -> r.order(id).send(now); return done }
        on("POST /api/orders/*/send-items-to-kitchen")?.let { (id) -> r.order(id).send(now); return done }
        on("PUT /api/orders/*/items/*/quantity")?.let { (id, itemId) ->
            val (_, l) = r.item(id, itemId)
            val q = body<Qty>(c).quantity
            if (q < 1) throw HttpError(400, "quantity must be at least 1")
            if (l.status == "CANCELLED") throw HttpError(409, "item is CANCELLED")
            l.quantity = q
            return done
        }
        on("DELETE /api/orders/*/items/*")?.let { (id, itemId) ->
            val (o, l) = r.item(id, itemId)
            if (l.status != "PENDING") throw HttpError(409, "only PENDING items can be removed; this one is ${l.status}")
            o.items.remove(l)
            o.update()
            return done
        }
        on("POST /api/orders/*/items/*/cancel")?.let { (id, itemId) ->
            val (o, l) = r.item(id, itemId)
            body<Reason>(c)
            if (l.status == "CANCELLED") throw HttpError(409, "item is already CANCELLED")
            if (l.status != "PENDING") u.requireManager()
            l.status = "CANCELLED"
            o.update()
            return done
        }
        on("POST /api/orders/*/items/*/courtesy")?.let { (id, itemId) ->
            u.requireManager()
            val (_, l) = r.item(id, itemId)
            body<Reason>(c)
            if (l.status == "CANCELLED") throw HttpError(409, "item is CANCELLED")
            l.isCourtesy = true
            return done
        }
        on("POST /api/orders/*/discount")?.let { (id) ->
            u.requireManager()
            val o = r.order(id).apply { requireOpen() }
            val d = body<Discount>(c)
            when {
                d.amount != null && d.amount >= 0 -> { o.discountAmount = d.amount; o.discountPercent = null }
                d.percent != null && d.percent in 0.0..100.0 -> { o.discountPercent = d.percent; o.discountAmount = null }
                else -> throw HttpError(400, "amount >= 0 or percent 0..100 is required")
            }
            return done
        }
        on("DELETE /api/orders/*/discount")?.let { (id) ->
            u.requireManager()
            r.order(id).apply { requireOpen(); discountAmount = null; discountPercent = null }
            return done
        }
        on("PUT /api/orders/*/charges")?.let { (id) ->
            val o = r.order(id).apply { requireOpen() }
            val ch = body<Charges>(c)
            if (ch.serviceChargePercent?.let { it !in 0.0..100.0 } == true || (ch.couvertAmount ?: 0.0) < 0) throw HttpError(400, "invalid charges")
            ch.serviceChargePercent?.let { o.servicePercent = it }
            ch.serviceChargeWaived?.let { o.serviceWaived = it }
            ch.couvertAmount?.let { o.couvert = it }
            ch.couvertWaived?.let { o.couvertWaived = it }
            return done
        }
        on("POST /api/orders/*/request-bill")?.let { (id) -> r.order(id).apply { requireOpen(); status = "BILL_REQUESTED" }; return done }
        on("POST /api/orders/*/payments")?.let { (id) ->
            val o = r.order(id).apply { requireOpen() }
            val p = body<Pay>(c)
            if (p.amount <= 0 || p.method.isBlank()) throw HttpError(400, "method and a positive amount are required")
            val change = r2(maxOf(0.0, p.amount - maxOf(0.0, o.bill().remaining)))
            val pay = Payment(newId(), p.method, p.amount, p.tipAmount ?: 0.0, change, p.roomNumber, p.guestName, now.toString(), u.name)
            o.payments += pay
            return ok(pay.enc(), 201)
        }
        on("POST /api/orders/*/close")?.let { (id) ->
            val o = r.order(id).apply { requireOpen() }
            val remaining = o.bill().remaining
            if (remaining > 0.005) throw HttpError(409, "remaining balance $remaining")
            o.status = "CLOSED"
            o.closedAt = now
            o.closedBy = u.name
            r.tables.find { it.currentOrderId == o.id }?.apply { status = "FREE"; currentOrderId = null }
            return done
        }
        // Tables
        on("GET /api/tables")?.let { return ok(r.tables.map { r.tableJson(it) }) }
        on("GET /api/tables/summary")?.let { return ok(jsonOf("total" to r.tables.size, "byStatus" to r.tables.groupingBy { it.status }.eachCount())) }
        on("PATCH /api/tables/*/status")?.let { (id) ->
            val t = r.table(id)
            val status = body<TableStatus>(c).status
            if (status !in TABLE_STATUSES) throw HttpError(400, "status must be one of $TABLE_STATUSES")
            if (t.currentOrderId != null) throw HttpError(409, "table ${t.number} has an open order")
            t.status = status
            return done
        }
        on("PUT /api/tables/*/position")?.let { (id) ->
            val t = r.table(id)
            val p = body<Position>(c)
            if (listOfNotNull(p.posX, p.posY).any { it !in 0.0..100.0 }) throw HttpError(400, "posX/posY are percentages 0..100")
            if (p.shape != null && p.shape !in SHAPES) throw HttpError(400, "shape must be one of $SHAPES")
            p.posX?.let { t.posX = it }
            p.posY?.let { t.posY = it }
            p.shape?.let { t.shape = it }
            return done
        }
        // Menu
        on("GET /api/menu/categories/flat")?.let { return ok(r.categories.sortedBy { it.sortOrder ?: 0 }.map { it.enc() }) }
        on("GET /api/menu/items/available")?.let { return ok(r.items.filter { it.available }.map { it.enc() }) }
        on("GET /api/menu/items/*")?.let { (id) ->
            val i = r.items.find { it.id == id } ?: throw HttpError(404, "menu item $id")
            val groups = i.modifierGroupIds.mapNotNull { g -> r.modifierGroups.find { it.id == g } }
            return ok(JsonObject(i.enc().jsonObject + jsonOf("modifierGroups" to groups.map { it.enc() })))
        }
        throw HttpError(404, "no route ${c.method} ${c.path}")
    }
}
