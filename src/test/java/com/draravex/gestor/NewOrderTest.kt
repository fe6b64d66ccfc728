/*
 * Drives the Novo tab through Compose UI tests and then checks, through the kitchen endpoint, what
 * each sent order looks like. Every UI test signs in as the manager and switches tab with open.
 * Counter, dine-in and delivery orders each run from a menu tap through the cart to "Enviar", and
 * one test adds items to table 2's existing order #1 from the Mesas tab. The backend already holds
 * orders #1 and #2, so each new order becomes #3. Two tests call NewOrderViewModel and CepClient
 * directly to pin cart arithmetic, modifier pricing, CEP input cleaning and the lookup's failure
 * branches.
 */
package com.draravex.gestor

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.data.CepClient
import com.draravex.gestor.data.MenuItemDetail
import com.draravex.gestor.data.Modifier
import com.draravex.gestor.data.ModifierGroupDetail
import com.draravex.gestor.feature.neworder.NewOrderViewModel
import com.draravex.gestor.stubs.ViaCepStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Issue 6: the Novo tab (counter, dine-in, delivery, adding to a table's order), cart math, CEP. */
class NewOrderTest : AppTest() {
    /**
     * The Role.Tab matcher makes the click land on the navigation tab, not on another node with
     * the same text; waiting for a menu item by default makes sure the tab's content has loaded
     * before the test acts.
     */
    private fun open(tab: String = "Novo", wait: String = "Hambúrguer da Casa") {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        compose.onNode(hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        waitFor(wait)
    }

    /**
     * Scrolls first because the checkout form can run below the visible area; performScrollTo
     * returns the same node, so callers chain input, clicks or asserts onto it.
     */
    private fun field(label: String) = compose.onNodeWithText(label).performScrollTo()
    /**
     * Builds its own AppGraph and blocks on the kitchen call; single fails the test if no kitchen
     * order, or more than one, has that number.
     */
    private fun kitchen(number: Int) = runBlocking { AppGraph().api.kitchenOrders() }.single { it.orderNumber == number }

    @Test
    fun aCounterOrderWithModifiersReachesTheKitchen() {
        open()
        tap("Hambúrguer da Casa")
        waitFor("Mal passado")
        // Nodes come in screen order, as the trailing comment lists them, so indices 1, 3, 4 and 5
        // pick Ao ponto, Bacon, Queijo extra and Ovo.
        val boxes = compose.onAllNodes(isToggleable()) // Mal, Ao ponto, Bem, Bacon, Queijo extra, Ovo
        // Adicionar starts disabled while nothing is picked.
        compose.onNodeWithText("Adicionar").assertIsNotEnabled()
        listOf(1, 3, 4, 5).forEach { boxes[it].performClick() }
        // Ovo stays off after its click, so the extras group accepts only two picks here; the
        // kitchen list below shows just Bacon and Queijo extra.
        boxes[5].assertIsOff()
        tap("Adicionar")
        tap("Batata Frita")
        waitFor("2 itens")
        tap("Ver comanda >")
        // The second "Aumentar" belongs to the second cart line, Batata Frita, which raises it to
        // 2; R$ 75,50 is the cart total after that change.
        compose.onAllNodesWithContentDescription("Aumentar")[1].performClick()
        waitFor("R$ 75,50")
        tap("Enviar")
        field("Nome do cliente").performTextInput("Ana")
        // A name alone leaves Enviar disabled, so the phone is also required.
        field("Enviar").assertIsNotEnabled()
        field("Telefone").performTextInput("11999990000")
        field("Enviar").performClick()
        waitFor("Pedido #3 enviado para a cozinha")
        // Each item is written as quantity, name and modifiers; the modifiers list prints in
        // brackets, so an item with none shows [].
        assertEquals(
            listOf("1 Hambúrguer da Casa [Ao ponto, Bacon, Queijo extra]", "2 Batata Frita []"),
            kitchen(3).items.map { "${it.quantity} ${it.name} ${it.modifiers}" },
        )
    }

    @Test
    @Config(qualifiers = "w411dp-h480dp") // the picker is taller than the screen
    fun theModifierPickerScrollsOnAShortScreen() {
        open()
        tap("Hambúrguer da Casa")
        waitFor("Mal passado")
        val boxes = compose.onAllNodes(isToggleable())
        boxes[0].performClick()
        // Ovo lies below the fold on this short screen and has to be scrolled into view before the
        // click; box 0 (Mal passado) fills the choice that keeps Adicionar disabled.
        boxes[5].performScrollTo().performClick()
        compose.onNodeWithText("Adicionar").performScrollTo().performClick()
        waitFor("1 item")
    }

    @Test
    fun aDineInOrderNeedsAFreeTable() {
        open()
        tap("Mesa")
        waitFor("Mesa 1")
        // Table 2 already holds order #1, so the picker lists only the free table.
        compose.onNodeWithText("Mesa 2").assertDoesNotExist()
        tap("Refrigerante Lata")
        waitFor("1 item")
        tap("Ver comanda >")
        // With no table chosen the cart shows this hint and keeps Enviar disabled; "Continuar
        // pedindo" goes back to the menu to pick one.
        waitFor("Escolha a mesa antes de enviar.")
        compose.onNodeWithText("Enviar").assertIsNotEnabled()
        tap("Continuar pedindo")
        tap("Mesa 1")
        tap("Ver comanda >")
        tap("Enviar")
        waitFor("Pedido #3 enviado para a cozinha")
        assertEquals("1", kitchen(3).tableNumber)
    }

    @Test
    fun aDeliveryOrderFillsTheAddressFromTheCep() {
        open()
        tap("Entrega")
        tap("Pudim")
        waitFor("1 item")
        tap("Ver comanda >")
        tap("Enviar")
        field("Nome do cliente").performTextInput("Bia")
        field("Telefone").performTextInput("11988887777")
        // An unknown CEP shows the not-found message; performTextReplacement then swaps the whole
        // field for a real one, hyphen included.
        field("CEP").performTextInput("99999999")
        waitFor("CEP nao encontrado.")
        field("CEP").performTextReplacement("01310-100")
        waitFor("Avenida Paulista")
        field("Bairro").assert(hasText("Bela Vista"))
        field("Cidade").assert(hasText("São Paulo"))
        field("UF").assert(hasText("SP"))
        // The CEP fills street, district, city and state, but Enviar stays disabled until Número
        // is typed.
        field("Enviar").assertIsNotEnabled()
        field("Número").performTextInput("1000")
        field("Enviar").assertIsEnabled().performClick()
        waitFor("Pedido #3 enviado para a cozinha")
        assertEquals("DELIVERY", kitchen(3).orderType)
    }

    @Test
    fun addItemsFromMesasAppendsToOrderOne() {
        // Waits for the Mesas grid; tapping "2" opens table 2, which holds order #1.
        open(tab = "Mesas", wait = "Grade")
        waitFor("4p")
        tap("2")
        waitFor("Adicionar itens")
        tap("Adicionar itens")
        waitFor("Adicionando à mesa 2 - pedido #1")
        tap("Suco de Laranja")
        waitFor("1 item")
        tap("Ver comanda >")
        // In add mode the cart's button reads Adicionar, and the items join order #1 instead of
        // creating #3.
        tap("Adicionar")
        waitFor("Pedido #1 enviado para a cozinha")
        assertTrue(kitchen(1).items.any { it.name == "Suco de Laranja" && it.status == "SENT" })
    }

    @Test
    fun cartMathAndModifierPricing() {
        val vm = NewOrderViewModel(AppGraph().api, CepClient())
        val burger = MenuItemDetail(
            "x", "X", 20.0,
            listOf(ModifierGroupDetail("g", "G", modifiers = listOf(Modifier("a", "A", 3.5), Modifier("b", "B")))),
        )
        // "zz" is in no group and adds nothing, so the unit price is 20.0 + 3.5 + 0 = 23.5 and the
        // label joins the picked names as "A, B".
        vm.confirmPick(burger, listOf("a", "b", "zz"))
        vm.confirmPick(MenuItemDetail("y", "Y", 10.0), emptyList())
        assertEquals(23.5, vm.cart.value[0].unitPrice, 0.0)
        assertEquals("A, B", vm.cart.value[0].modifierLabel)
        // A line with no modifiers has a null label, not an empty string.
        assertNull(vm.cart.value[1].modifierLabel)
        // Index 0 rises to quantity 2, and index 9 has no line, so nothing changes; total = 2 ×
        // 23.5 + 1 × 10.0 = 57.0 over 3 items.
        vm.changeQuantity(0, 1)
        vm.changeQuantity(9, 1)
        assertEquals(57.0, vm.total(), 0.001)
        assertEquals(3, vm.itemCount())
        // Taking Y from 1 to 0 removes its line, leaving only X with quantity 2.
        vm.changeQuantity(1, -1)
        assertEquals(listOf("X"), vm.cart.value.map { it.item.name })
        assertEquals(2, vm.itemCount())
    }

    @Test
    fun cepInputAndLookupBranches() {
        val vm = NewOrderViewModel(AppGraph().api, CepClient())
        // Only digits are kept: "01310-1" becomes "013101", and with fewer than 8 digits no lookup
        // starts.
        vm.onCepChange("01310-1")
        assertEquals("013101", vm.cep.value)
        assertFalse(vm.cepLoading.value)
        // "cep 01310-1009" has nine digits and is cut to the first eight, "01310100"; a full CEP
        // starts the lookup, so cepLoading turns true.
        vm.onCepChange("cep 01310-1009")
        assertEquals("01310100", vm.cep.value)
        assertTrue(vm.cepLoading.value)

        val client = CepClient()
        assertNull(runBlocking { client.lookup("0131") }) // 400
        // A second stub serves this JSON: one entry flagged erro, one holding only street and
        // state; lookup returns null for both.
        val odd = File.createTempFile("cep", ".json").apply { deleteOnExit() }
        odd.writeText("""{"11111111":{"erro":true,"localidade":"X"},"12345678":{"logradouro":"Rua A","uf":"SP"}}""")
        val other = ViaCepStub(odd).start()
        try {
            AppConfig.cepBaseUrl = other.baseUrl
            assertNull(runBlocking { client.lookup("11111111") })
            assertNull(runBlocking { client.lookup("12345678") })
        } finally {
            // Stops the extra stub even when an assertion fails.
            other.stop()
        }
    }
}
