/*
 * Drives the Mesas tab end to end: each test launches the app, signs in and acts through the
 * Compose rule, while it reads and changes the same backend directly through a GestorApi built by
 * AppGraph. A change made through that API reaches the screen only when the screen polls again, so
 * the tests call poll() and then wait with until(). until() idles the main looper on every check,
 * so work posted by the screen runs while the test waits. The last two tests leave the UI aside
 * and drive a TablesViewModel directly, to pin down a late reply and a partial save failure.
 */
package com.draravex.gestor

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.viewModelScope
import com.draravex.gestor.data.AddOrderItemRequest
import com.draravex.gestor.data.GestorApi
import com.draravex.gestor.data.OpenOrderRequest
import com.draravex.gestor.feature.tables.LayoutChange
import com.draravex.gestor.feature.tables.TablesViewModel
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 7: the Mesas tab - grid, bill dialog, status, floor plan. */
class TablesTest : AppTest() {
    /**
     * Built on first use, which in every test here comes after signIn; each call blocks the test
     * thread in runBlocking until the reply arrives.
     */
    private val api by lazy { AppGraph().api }
    private fun <T> call(block: suspend GestorApi.() -> T) = runBlocking { api.block() }
    private fun table(id: String) = call { tables() }.first { it.id == id }
    /**
     * hasText matches a whole text entry of the merged card, so card("2") picks the card whose
     * number is exactly "2", not one that shows "12".
     */
    private fun card(n: String) = compose.onNode(hasClickAction() and hasText(n))
    /**
     * Matches a node if any of its text entries begins with p; the kitchen test uses "0:" to find
     * a timer that is still under one minute.
     */
    private fun starts(p: String) = SemanticsMatcher("text starts $p") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(p) } == true
    }
    /**
     * Counts on the unmerged tree, so each Text node counts once; for example,
     * count(hasText("Ocupada")) == 2 means two tables show that label.
     */
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    /**
     * Fails after 10 s; idling the looper before each check lets posted UI work run between
     * checks.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun gone(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** Lets the screen's 15 s poll run, so it sees what the test changed in the stand-in. */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    /**
     * "SENTADOS" is shown on an occupied card (see the first test), so waiting for it means the
     * grid has loaded.
     */
    private fun mesas(user: String = "u-manager") {
        launch()
        signIn(user, landsOn = "Sabor Centro")
        tap("Mesas")
        waitFor("SENTADOS")
    }
    /**
     * Opens a dine-in order on table 3 with one fritas line that is never sent, so the line stays
     * PENDING and can still be edited. It then waits until two cards show "Ocupada": table 2 and
     * now table 3.
     */
    private fun pendingFritas(): String {
        val o = call { openOrder(OpenOrderRequest(tableId = "tb-3", orderType = "DINE_IN")) }
        call { addItem(o.id, AddOrderItemRequest("i-fritas", 1)) }
        poll()
        until { count(hasText("Ocupada")) == 2 }
        return o.id
    }

    @Test
    fun theGridShowsKpisAndTheOccupiedTablesTimes() {
        mesas()
        // Each KPI value is matched with its label as a sibling, so a "1" elsewhere on screen
        // cannot satisfy the check.
        mapOf("LIVRES" to "4", "OCUPADAS" to "1", "CONTAS ABERTAS" to "1").forEach { (k, v) ->
            compose.onNode(hasText(v) and hasAnySibling(hasText(k)), useUnmergedTree = true).assertExists()
        }
        // "25:" is matched as a substring, so any seconds value after it passes.
        card("2").assert(hasText("SENTADOS") and hasText("COZINHA") and hasText("R$ 184,58") and hasText("25:", substring = true))
        // A single "COZINHA" means table 2 is the only table that shows a kitchen timer.
        compose.onAllNodesWithText("COZINHA").assertCountEquals(1)
    }

    @Test
    fun aFreeTableStartsANewOrderForItself() {
        mesas()
        card("1").performClick()
        tap("Novo pedido")
        waitFor("TIPO DO PEDIDO")
        // The free table opens the new-order form with the dine-in type and its own table already
        // selected.
        compose.onNodeWithText("Mesa").assertIsSelected()
        compose.onNodeWithText("Mesa 1").assertIsSelected()
    }

    @Test
    fun statusReservesDisablesAndFreesButAnOpenBillIsRefused() {
        mesas()
        card("1").performClick(); tap("Status"); tap("Reservar")
        // The count is 2, not 1: at the next step it drops to 1 when table 6 is disabled, so table
        // 6 was already showing "Reservada".
        until { count(hasText("Reservada")) == 2 }
        card("6").performClick(); tap("Status"); tap("Indisponibilizar")
        until { count(hasText("Reservada")) == 1 }
        assertEquals("RESERVED" to "DISABLED", table("tb-1").status to table("tb-6").status)
        card("1").performClick(); tap("Status"); tap("Disponibilizar")
        until { count(hasText("Reservada")) == 0 }
        assertEquals("FREE", table("tb-1").status)
        // Table 3 gets a bill behind the screen's back: the stand-in's 409 shows as a message.
        call { openOrder(OpenOrderRequest(tableId = "tb-3", orderType = "DINE_IN")) }
        card("3").performClick(); tap("Status"); tap("Reservar")
        waitFor("O backend recusou a mudança (mesa com conta aberta?).")
        // The refused change leaves table 3 as the order left it.
        assertEquals("OCCUPIED", table("tb-3").status)
    }

    @Test
    fun theBillEditsPendingItemsCancelsSentOnesAndRequestsTheBill() {
        mesas()
        val id = pendingFritas()
        // Cancelled lines are excluded, so a removed line and a cancelled line both count as gone.
        fun fritas() = call { orderDetail(id) }.items.filter { it.status != "CANCELLED" }
        card("3").performClick()
        waitFor("Batata Frita")
        tap("+")
        waitFor("2x")
        assertEquals(2, fritas().single().quantity)
        tap("-")
        gone("2x")
        // This second "-" is applied at quantity 1, and afterwards no live fritas line is left on
        // the backend.
        tap("-")
        gone("Batata Frita")
        assertEquals(0, fritas().size)
        tap("Fechar")
        card("2").performClick()
        waitFor("Filé à Parmegiana")
        // Index 0 is the first "Cancelar" on the bill. This line was already sent to the kitchen,
        // and a manager may cancel it; the same tap as u-waiter is refused in the next test.
        compose.onAllNodesWithText("Cancelar")[0].performClick()
        gone("Filé à Parmegiana")
        val order = call { activeOrders() }.first { it.tableId == "tb-2" }
        assertEquals("CANCELLED", call { orderDetail(order.id) }.items.first { it.menuItemName == "Filé à Parmegiana" }.status)
        tap("Pedir conta")
        // Once the bill is requested, the "Pedir conta" button is no longer shown.
        gone("Pedir conta")
        assertEquals("BILL_REQUESTED", call { orderDetail(order.id) }.status)
        tap("Adicionar itens")
        waitFor("Adicionando à mesa 2 - pedido #1")
    }

    @Test
    fun billActionsRefusedByTheBackendShowWhy() {
        mesas("u-waiter")
        val id = pendingFritas()
        card("3").performClick()
        waitFor("Batata Frita")
        val item = call { orderDetail(id) }.items.single()
        // The line is cancelled behind the screen's back, so the next "+" acts on a stale line and
        // the refusal message must appear.
        call { cancelOrderItem(id, item.id, "elsewhere") }
        tap("+")
        waitFor("O backend recusou a ação (estado do pedido mudou?).")
        tap("Fechar")
        card("2").performClick()
        waitFor("Filé à Parmegiana")
        compose.onAllNodesWithText("Cancelar")[0].performClick()
        waitFor("Esta ação exige papel de gerente.")
    }

    @Test
    fun theKitchenTimeIsTheOldestItemStillInTheKitchen() {
        mesas()
        val order = call { activeOrders() }.first { it.tableId == "tb-2" }
        // These are table 2's lines that were already in the kitchen before the juice is added.
        val seeded = call { kitchenOrders() }.single { it.tableNumber == "2" }.items
        call { addItem(order.id, AddOrderItemRequest("i-suco", 1)) }
        call { sendItemsToKitchen(order.id) }
        poll()
        // The new total proves the poll has run. No timer starts with "0:" yet, because the oldest
        // seeded line still sets the time.
        waitFor("R$ 195,03")
        assertEquals(0, count(starts("0:")))
        seeded.forEach { call { kitchenItemReady(it.itemId) } }
        poll()
        // With the seeded lines ready, only the juice that was just sent is left, so the timer
        // restarts under a minute.
        until { count(starts("0:")) == 1 }
        // single() holds because table 2's order is the only one left in the kitchen. Marking its
        // remaining SENT lines ready empties the kitchen, so the timer label disappears.
        call { kitchenOrders() }.single().items.filter { it.status == "SENT" }.forEach { call { kitchenItemReady(it.itemId) } }
        poll()
        gone("COZINHA")
    }

    @Test
    fun theFloorPlanZoomsAndFits() {
        mesas()
        compose.onAllNodesWithText("Salão")[0].performClick()
        waitFor("6 mesas")
        fun pct() = compose.onNode(hasText("%", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text][0].text.removeSuffix("%").toInt()
        val fit = pct()
        tap("+")
        // Each "+" or "−" moves the zoom by 10 points, so a fit of 80 goes to 90, then 70, and
        // "Centralizar" brings it back to 80.
        until { pct() == fit + 10 }
        tap("−"); tap("−")
        until { pct() == fit - 10 }
        tap("Centralizar")
        until { pct() == fit }
    }

    @Test
    fun editingTheFloorSavesOnlyChangedTablesOrCancels() {
        mesas()
        compose.onAllNodesWithText("Salão")[0].performClick()
        waitFor("6 mesas")
        val five = compose.onNodeWithText("5")
        val home = five.getBoundsInRoot()
        tap("Editar")
        // The drag works only in edit mode. It moves table 5 up by twice its own height.
        five.performTouchInput { swipe(center, center + Offset(0f, -height * 2f)) }
        compose.waitForIdle()
        assertNotEquals(home, five.getBoundsInRoot())
        tap("Cancelar")
        // Cancel drops the unsaved drag, and table 5 returns to its bounds from before editing.
        until { five.getBoundsInRoot() == home }
        tap("Editar")
        compose.onNodeWithText("3").performTouchInput { swipe(center, center + Offset(-width.toFloat(), height.toFloat())) }
        // After the drag, the editor shows shape choices for table 3.
        waitFor("FORMA")
        tap("Redonda")
        // Moved in the stand-in while editing: a save that sent table 1 would put it back.
        call { updateTablePosition("tb-1", 30.0, 30.0, null) }
        tap("Salvar")
        until { table("tb-3").shape == "ROUND" }
        val three = table("tb-3")
        // Table 3 was dragged left and down, and the saved position shows both moves.
        assertTrue(three.posX!! < 65 && three.posY!! > 20)
        // Table 1 keeps the 30/30 set through the API, so the save did not send unchanged tables.
        // Table 5 keeps 15/80 because its drag was cancelled.
        assertEquals(listOf(30.0, 30.0, 15.0, 80.0), table("tb-1").let { listOf(it.posX, it.posY) } + table("tb-5").let { listOf(it.posX, it.posY) })
    }

    @Test
    fun aBillThatArrivesLateIsNotShownForTheNextTable() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        val three = call { openOrder(OpenOrderRequest(tableId = "tb-3", orderType = "DINE_IN")) }
        val vm = TablesViewModel(api)
        until { !vm.loading.value }
        // The number of coroutines already running in the view model's scope, so the test can
        // later wait until the extra work has finished.
        val running = vm.viewModelScope.coroutineContext.job.children.count()
        val two = vm.ordersByTable.value.getValue("tb-2").id
        val release = CountDownLatch(1)
        // Holds the reply for table 2's bill for up to 10 s, so it arrives after table 3's bill.
        backend.beforeReply = { if (it == "/api/orders/$two/detail") release.await(10, TimeUnit.SECONDS) }
        vm.select(vm.tables.value.first { it.id == "tb-2" })
        vm.select(vm.tables.value.first { it.id == "tb-3" })
        until { vm.bill.value != null }
        release.countDown()
        // Waits until the delayed request for table 2 has completed, so a late overwrite would
        // already be visible.
        until { vm.viewModelScope.coroutineContext.job.children.count() <= running }
        // The late reply for table 2 did not replace the bill of the table selected last.
        assertEquals(three.id, vm.bill.value?.id)
    }

    @Test
    fun saveLayoutKeepsTheStoredShapeForANullShapeAndReportsFailures() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        val vm = TablesViewModel(api)
        until { vm.tables.value.isNotEmpty() }
        // Table 5's posY of 120 is outside 0..100 and is refused. Table 1 sends a null shape,
        // which must keep the shape already stored.
        vm.saveLayout(listOf(LayoutChange("tb-5", 15.0, 120.0, "SQUARE"), LayoutChange("tb-1", 30.0, 40.0, null)))
        until { vm.error.value != null }
        assertEquals("Não deu para salvar o layout de algumas mesas.", vm.error.value)
        // Table 1's change was saved even though table 5 failed, and the stored shape ROUND
        // stayed.
        assertEquals(listOf(30.0, 40.0, "ROUND"), table("tb-1").let { listOf(it.posX, it.posY, it.shape) })
        assertEquals("ROUND", vm.tables.value.first { it.id == "tb-1" }.shape)
        // The refused change left table 5 where it was.
        assertEquals(80.0, table("tb-5").posY)
    }
}
