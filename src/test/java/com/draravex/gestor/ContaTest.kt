/*
 * Exercises the bill screen against the stubbed backend's seeded orders: #1 for table 2 and #2 for
 * Carla. Some tests drive the UI through the helpers press, gone and amount. Others build a
 * ContaViewModel directly, set its state flows and call it, then wait until
 * `compose.waitForIdle()` has run the queued effects. AppGraph().api is used both to change orders
 * behind the screen's back and to read the backend's results.
 */
package com.draravex.gestor

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import com.draravex.gestor.core.buildReceiptText
import com.draravex.gestor.data.AddOrderItemRequest
import com.draravex.gestor.data.OrderBalance
import com.draravex.gestor.data.OrderDetailResponse
import com.draravex.gestor.data.OrderItemResponse
import com.draravex.gestor.feature.conta.ContaViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Issue 8: the bills (Conta): items, charges, printing, payment. */
class ContaTest : AppTest() {
    /**
     * Picks the i-th clickable node with exactly this text, in tree order. runCatching lets it
     * also press nodes outside any scrollable container, where performScrollTo fails.
     */
    private fun press(text: String, i: Int = 0) =
        compose.onAllNodes(hasText(text) and hasClickAction())[i].apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Matches the text exactly and fails with a timeout if the text is still shown after 10
     * seconds.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The amount shown on the same line as [label]. */
    private fun amount(label: String): String {
        // Vertical centre of a node in root coordinates.
        fun mid(n: SemanticsNode) = n.positionInRoot.y + n.size.height / 2
        val y = mid(compose.onAllNodesWithText(label)[0].fetchSemanticsNode())
        // Exactly one money node must sit within 10 px of the label's centre. `single` throws if
        // there are none or several, so two amounts on one line fail the test.
        return compose.onAllNodesWithText("R$ ", substring = true).fetchSemanticsNodes()
            .single { abs(mid(it) - y) < 10 }.config[SemanticsProperties.Text][0].text
    }

    /**
     * Waiting for "Restante" confirms that the detail for the tapped bill has loaded.
     */
    private fun openBill(user: String, card: String) {
        launch()
        signIn(user, landsOn = "Sabor Centro")
        tap("Conta")
        waitFor(card)
        tap(card)
        waitFor("Restante")
    }

    @Test
    fun aBillShowsItsTotalsAndItsItemsChange() {
        openBill("u-manager", "#1  -  Mesa 2")
        compose.onNodeWithText("Conta #1  -  Mesa 2").assertExists()
        val lines = listOf("2x Filé à Parmegiana", "1x Hambúrguer da Casa", "2x Refrigerante Lata", "Subtotal", "Serviço 10%", "Couvert", "Total", "Pago", "Restante")
        // Subtotal 117,80 + 36,00 + 14,00 = 167,80. The 10% service charge is 16,78, so the total
        // is 184,58.
        assertEquals(listOf("117,80", "36,00", "14,00", "167,80", "16,78", "0,00", "184,58", "0,00", "184,58").map { "R$ $it" }, lines.map(::amount))
        // The third "+" belongs to the drinks line, so it moves from 2 to 3. The line becomes
        // 21,00, which puts the unit price at 7,00, and the subtotal becomes 174,80.
        press("+", 2)
        waitFor("3x Refrigerante Lata")
        assertEquals(listOf("R$ 21,00", "R$ 174,80"), listOf("3x Refrigerante Lata", "Subtotal").map(::amount))
        press("-", 1) // at zero the item is cancelled
        gone("1x Hambúrguer da Casa")
        // After this press the total is only 117,80 plus 10%, so the drinks no longer count toward
        // it.
        press("Cortesia", 1)
        waitFor("R$ 129,58") // 117,80 + 10%
        compose.onNode(hasText("Cortesia") and !hasClickAction()).assertExists()
        press("Remover", 0)
        gone("2x Filé à Parmegiana")
        press("Adicionar item")
        waitFor("Suco de Laranja")
        tap("Suco de Laranja")
        waitFor("1x Suco de Laranja")
        // The remaining balance is the juice's 9,50 plus 10% service (0,95), which gives 10,45.
        assertEquals(listOf("R$ 9,50", "R$ 10,45"), listOf("1x Suco de Laranja", "Restante").map(::amount))
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp") // wider, a text field in a dialog never idles (robolectric/robolectric#8460)
    fun chargesChangeTheTotalsAndTheBillPrints() {
        openBill("u-manager", "#1  -  Mesa 2")
        press("Taxa de serviço")
        compose.onNodeWithText("Percentual (%)").performTextReplacement("12")
        press("Aplicar")
        waitFor("Serviço 12%")
        // 12% of 167,80 is 20,136, which rounds to 20,14. The total is 167,80 + 20,14 = 187,94.
        assertEquals(listOf("R$ 20,14", "R$ 187,94"), listOf("Serviço 12%", "Total").map(::amount))
        press("Dispensar serviço")
        waitFor("Serviço 12% (dispensado)")
        assertEquals(listOf("R$ 0,00", "R$ 167,80"), listOf("Serviço 12% (dispensado)", "Total").map(::amount))
        press("Couvert")
        compose.onNodeWithText("Valor (R$)").performTextReplacement("15")
        press("Aplicar")
        // The service charge is still waived here, so the total is 167,80 + 15,00.
        waitFor("R$ 182,80")
        assertEquals("R$ 15,00", amount("Couvert"))
        press("Dispensar couvert")
        waitFor("Couvert (dispensado)")
        assertEquals(listOf("R$ 0,00", "R$ 167,80"), listOf("Couvert (dispensado)", "Total").map(::amount))
        press("Cobrar serviço")
        // The total is back to 187,94, which shows the couvert stays waived while the 12% service
        // charge returns.
        waitFor("R$ 187,94")

        press("Imprimir")
        compose.onNodeWithText("IP da impressora").performTextReplacement("127.0.0.1")
        compose.onNodeWithText("Porta").performTextReplacement("${printer.port}")
        // The screen button and the dialog's confirm button are both labelled "Imprimir"; the last
        // one is the dialog's.
        compose.onAllNodes(hasText("Imprimir") and hasClickAction()).onLast().performClick()
        waitFor("Conta enviada para a impressora.")
        compose.waitUntil(10_000) { printer.received().isNotEmpty() }
        val api = AppGraph().api
        val detail = runBlocking { api.orderDetail(api.activeOrders().first { it.orderNumber == 1 }.id) }
        // The printer must get exactly the receipt text followed by four newlines.
        assertEquals(buildReceiptText(detail) + "\n\n\n\n", printer.received())
        printer.stop()
        compose.onAllNodes(hasText("Imprimir") and hasClickAction()).onLast().performClick()
        // With the printer stopped, the socket error's own message reaches the screen.
        waitFor("Connection refused")
    }

    @Test
    fun payingClosesTheBillWhichMovesToFinalizadas() {
        openBill("u-manager", "#2  -  Carla")
        press("Finalizar e pagar")
        waitFor("Restante: R$ 18,00")
        // Meanwhile a drink is added elsewhere: the 18,00 is paid but closing is refused, and the
        // retry pays only the 7,00 left.
        val api = AppGraph().api
        // The added unit costs the 7,00 that the next wait expects to find remaining.
        runBlocking { api.addItem(api.activeOrders().first { it.orderNumber == 2 }.id, AddOrderItemRequest("i-refri", 1)) }
        press("Pix")
        waitFor("Restante: R$ 7,00")
        press("Pix")
        waitFor("Conta #2 finalizada.")
        gone("#2  -  Carla")
        compose.onNodeWithText("#1  -  Mesa 2").assertExists()
        press("Finalizadas")
        // The closed bill leaves the open list while #1 stays, and #2 reappears under the closed
        // tab.
        waitFor("#2  -  Carla")
    }

    @Test
    fun aDetailThatArrivesLateIsNotShownForTheNextBill() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        val vm = ContaViewModel(AppGraph().api)
        // The waitForIdle inside the condition lets the effects queued on the main thread run
        // before the two seeded orders are counted.
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.orders.value.size == 2 }
        val (one, two) = vm.orders.value.sortedBy { it.orderNumber }
        val release = CountDownLatch(1)
        // The backend holds its reply for #1's detail for up to 10 seconds, until `release` is
        // counted down.
        backend.beforeReply = { if (it == "/api/orders/${one.id}/detail") release.await(10, TimeUnit.SECONDS) }
        vm.open(one)
        vm.back()
        vm.open(two)
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.detail.value != null }
        release.countDown()
        // No children left in viewModelScope means the late request for #1 has finished and had
        // its chance to overwrite the state.
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.viewModelScope.coroutineContext.job.children.none() }
        // The detail still belongs to #2, with its 18,00 remaining.
        assertEquals(listOf(two.id, 18.0), listOf(vm.detail.value?.id, vm.balance.value?.remaining))
    }

    @Test
    fun aWaitersCourtesyNeedsAManager() {
        openBill("u-waiter", "#1  -  Mesa 2")
        press("Cortesia")
        // The role check is the backend's; the screen only shows the refusal.
        waitFor("Esta acao exige papel de gerente.")
    }

    @Test
    fun finalizePaysTheBalanceElseTheDetailsRemainingElseTheTotal() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        val api = AppGraph().api
        val vm = ContaViewModel(api)
        val (one, two) = runBlocking { api.activeOrders().sortedBy { it.orderNumber }.map { api.orderDetail(it.id) } }
        // Sets the bill's state by hand and pays in cash. It returns the error if there is one,
        // otherwise the closing message.
        fun pay(d: OrderDetailResponse, balance: Double?): String? {
            vm.selectedId.value = d.id
            vm.detail.value = d
            vm.balance.value = balance?.let(::OrderBalance)
            vm.finalize("CASH")
            compose.waitUntil(10_000) { compose.waitForIdle(); !vm.paying.value }
            return vm.detailError.value ?: vm.closedMessage.value
        }
        // 5,00 of the 18,00 is paid, so closing is refused (409).
        assertEquals("O backend recusou a acao (o estado da conta mudou?).", pay(two, 5.0))
        // With no balance, the detail's remainingBalance of 13,00 is paid and the total of 1,00 is
        // ignored. Together with the earlier 5,00 this settles 18,00.
        assertEquals("Conta #2 finalizada.", pay(two.copy(remainingBalance = 13.0, total = 1.0), null))
        // The port is kept so the backend can restart at the same address the app is already
        // configured with.
        val port = backend.baseUrl.substringAfterLast(':').toInt()
        backend.stop()
        assertEquals("A acao falhou - tente de novo.", pay(one.copy(remainingBalance = null), null))
        backend.start(port)
        // Neither a balance nor a remainingBalance is present, so the total of 184,58 is paid.
        assertEquals("Conta #1 finalizada.", pay(one.copy(remainingBalance = null), null))
        // The closed orders' paid amounts confirm which value each successful call paid.
        assertEquals(listOf(184.58, 18.0), runBlocking { api.closedOrdersToday() }.sortedBy { it.orderNumber }.map { it.paidAmount })
    }

    @Test
    fun theReceiptFoldsToAsciiAndLeavesOutWhatIsNotCharged() {
        // Item ids reuse the names; each item only needs a distinct id.
        fun item(name: String, q: Int, total: Double, courtesy: Boolean? = null) =
            OrderItemResponse(id = name, menuItemName = name, quantity = q, totalPrice = total, isCourtesy = courtesy)
        val d = OrderDetailResponse(
            id = "o", orderNumber = 7, tableNumber = "4", orderType = "DINE_IN", status = "OPEN",
            subtotal = 50.0, serviceChargePercent = 12.0, serviceChargeAmount = 6.0, couvertAmount = 10.0, couvertWaived = true,
            total = 56.0, paidAmount = 20.0,
            items = listOf(item("Filé à Parmegiana", 2, 50.0), item("Pudim Ñ", 1, 14.0, courtesy = true)),
        )
        // "á" folds to "a" and "Ñ", which has no ASCII form, becomes "?". The courtesy dessert
        // prints at R$ 0,00. The waived couvert gets no line, and TOTAL is 50,00 + 6,00.
        val expected = """
            |             Mesa 4
            |            Conta #7
            |--------------------------------
            |2x File a Parmegiana    R$ 50,00
            |1x Pudim ?               R$ 0,00
            |--------------------------------
            |Subtotal                R$ 50,00
            |Servico 12%              R$ 6,00
            |TOTAL                   R$ 56,00
            |Pago                    R$ 20,00
            |--------------------------------
            |           Obrigado!
            |""".trimMargin()
        assertEquals(expected, buildReceiptText(d))
        assertEquals("Servico 12.5%       R$ 6,00", buildReceiptText(d.copy(serviceChargePercent = 12.5), 27).lines()[7])
    }
}
