/*
 * Covers the queue (Fila) and kitchen (Cozinha) screens and the refresh rules behind them,
 * starting from order #1 at table 2 and order #2 for Carla. Failures come from stopping the
 * backend with backendDown; the function it returns restarts it on the same port. Each test then
 * checks that the error text appears and that a retry clears it. Screen text is awaited with
 * waitFor and waitCount, view-model state with until, and timed polls are moved forward with
 * after, which advances the main looper's clock.
 */
package com.draravex.gestor

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draravex.gestor.feature.kitchen.KitchenViewModel
import com.draravex.gestor.feature.queue.QueueViewModel
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Issue 5: the queue (Fila) and the kitchen panel (Cozinha). */
class QueueKitchenTest : AppTest() {
    /**
     * Matches a node whose whole text has the form digits, colon, two digits (for example
     * "27:05"); Regex.matches rejects text that only contains such a part.
     */
    private val age = SemanticsMatcher("age") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d+:\\d\\d").matches(it.text) } }

    /** Stops the backend; the returned function starts it again on the same port. */
    private fun backendDown(): () -> Unit {
        val port = backend.baseUrl.substringAfterLast(':').toInt()
        backend.stop()
        return { backend.start(port) }
    }

    /** Runs the main looper until [done]: view-model state, not on screen. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); done() }

    /** Lets the polls' timers run. */
    private fun after(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Clicks the first clickable node with the text, since several cards can show the same button.
     */
    private fun press(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitCount(text: String, n: Int) = compose.waitUntil(10_000) { count(text) == n }

    /**
     * For each KPI, a node whose text is exactly the number must have a sibling with the label,
     * which ties the count to its card.
     */
    private fun kpis(orders: Int, urgent: Int, items: Int) =
        listOf("PEDIDOS" to orders, "URGENTES" to urgent, "ITENS A PREPARAR" to items).forEach { (label, n) ->
            compose.onNode(hasText("$n") and hasAnySibling(hasText(label))).assertExists()
        }

    @Test
    fun theQueueSendsAnOrderToTheKitchenAndAsksForTheBill() {
        launch()
        signIn("u-manager", landsOn = "#2  -  Carla")
        compose.onNodeWithText("#1  -  Mesa 2").assertExists()
        // The part before the colon is read as minutes; the ranges 25-29 and 5-9 leave slack, and
        // the first order must be the older.
        val minutes = compose.onAllNodes(age).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text.substringBefore(':').toInt() }
        assertTrue("$minutes", minutes.size == 2 && minutes[0] in 25..29 && minutes[1] in 5..9)
        val up = backendDown()
        tap("Enviar p/ cozinha")
        // With the backend down the send fails and the card shows this error; the retry after up()
        // succeeds.
        waitFor("Não deu para enviar o pedido #2.")
        up()
        tap("Enviar p/ cozinha")
        // No card offers "Enviar p/ cozinha" any more and both show "Na cozinha", so the error
        // from the failed attempt has to be gone as well.
        waitCount("Enviar p/ cozinha", 0)
        assertEquals(0, count("Não deu para enviar o pedido #2."))
        assertEquals(2, count("Na cozinha"))
        compose.onAllNodesWithText("Pedir conta")[1].performClick()
        waitFor("Conta pedida")
        tap("Cozinha")
        // Advancing the clock 10 seconds lets the kitchen's poll run, so order #2, sent above,
        // shows up there.
        after(10)
        waitFor("#2  -  Carla")
    }

    @Test
    fun theKitchenMarksItemsReadyAndDelivered() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        tap("Cozinha")
        waitFor("#1  -  Mesa 2")
        // At the start: one order, one urgent, three items to prepare.
        kpis(1, 1, 3)
        val api = AppGraph().api
        fun statuses() = runBlocking { api.kitchenOrders() }.flatMap { it.items }.map { it.status }
        val up = backendDown()
        // This first "Pronto" fails because the backend is down; after the retry one item is READY
        // and items to prepare drop from 3 to 2.
        press("Pronto")
        waitFor("A ação falhou - tente de novo.")
        up()
        press("Pronto")
        waitFor("Entregar")
        kpis(1, 1, 2)
        assertEquals(0, count("A ação falhou - tente de novo."))
        assertEquals(listOf("READY", "SENT", "SENT"), statuses())
        press("Entregar")
        // Delivering the ready item removes the "2x Filé à Parmegiana" line, and that item drops
        // out of the kitchen list.
        waitCount("2x Filé à Parmegiana", 0)
        // "Pedido pronto" marks every remaining item ready at once: two Entregar buttons, nothing
        // left to prepare and the button gone.
        press("Pedido pronto")
        waitCount("Entregar", 2)
        kpis(1, 1, 0)
        assertEquals(0, count("Pedido pronto"))
        assertEquals(listOf("READY", "READY"), statuses())
        press("Entregar")
        waitCount("Entregar", 1)
        press("Entregar")
        // Once both are delivered the order leaves the kitchen, the panel shows "Cozinha em dia"
        // and every KPI reads 0.
        waitFor("Cozinha em dia")
        kpis(0, 0, 0)
        assertEquals(emptyList<String>(), statuses())
    }

    /**
     * Gathers the members both view models share so one loop can check each; loading is mutable
     * because the test sets it.
     */
    private class Panel(val refresh: (Boolean) -> Unit, val list: StateFlow<List<Any>>, val loading: MutableStateFlow<Boolean>, val error: StateFlow<String?>, val failure: String)

    @Test
    fun onlyAnAskedForRefreshShowsItsFailureAndASilentOneKeepsWhatIsShown() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        val api = AppGraph().api
        val panels = listOf(
            QueueViewModel(api).let { Panel(it::refresh, it.orders, it.loading, it.error, "Falha ao carregar a fila.") },
            KitchenViewModel(api).let { Panel(it::refresh, it.orders, it.loading, it.error, "Falha ao carregar a cozinha.") },
        )
        /**
         * Waits for both initial loads, so the list checked below already holds orders.
         */
        until { panels.none { it.loading.value } }
        for (p in panels) {
            fun refresh(silent: Boolean) {
                p.loading.value = true // a silent refresh only clears it, so this marks its end
                p.refresh(silent)
                until { !p.loading.value }
            }
            val shown = p.list.value
            assertTrue(shown.isNotEmpty())
            val up = backendDown()
            // A silent refresh that fails shows no error.
            refresh(silent = true)
            assertNull(p.error.value)
            // A refresh the user asks for shows the panel's failure text.
            refresh(silent = false)
            assertEquals(p.failure, p.error.value)
            // A later silent failure keeps that text and keeps the orders already shown.
            refresh(silent = true)
            assertEquals(p.failure, p.error.value)
            assertEquals(shown, p.list.value)
            up()
            // With the backend back, a silent refresh that succeeds clears the error.
            refresh(silent = true)
            assertNull(p.error.value)
        }
    }
}
