/*
 * Runs the app from launch through sign-in into the shell. It covers tab layout on phone and wide
 * screens, tenant and restaurant pickers, the user menu, refused sign-ins, session restore and
 * token renewal across relaunches, the crash banner and the hidden API URL field. Calling launch()
 * a second time in a test stands in for a restart: the tests check that AppConfig's token and ids
 * survive it, or that they change. Layout is checked through semantics bounds, not pixels.
 */
package com.draravex.gestor

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.draravex.gestor.core.AppConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 1-3: start, sign-in, session restore and renewal, pickers, user menu, crash banner. */
class SessionTest : AppTest() {
    private val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private val labels = listOf("Fila", "Cozinha", "Novo", "Mesas", "Conta")

    @Test
    fun aManagerSignsInStraightIntoTheShellWithTheBottomBar() {
        launch()
        waitFor("Entrar com Microsoft")
        signIn("u-manager", landsOn = "Sabor Centro")
        // Phone width: the five tabs sit side by side in the bottom bar, in Tab.kt's order.
        assertEquals(1, compose.onAllNodes(tabs).fetchSemanticsNodes().map { it.boundsInRoot.top }.distinct().size)
        // A label can appear more than once, such as a tab and a title; the lowest node is the
        // bottom bar's, and its left edges must rise in list order.
        val lefts = labels.map { label ->
            compose.onAllNodesWithText(label).fetchSemanticsNodes().maxBy { it.boundsInRoot.top }.boundsInRoot.left
        }
        assertEquals(lefts.sorted(), lefts)
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun aWideScreenShowsTheRailWithTheTabsInOrder() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        // The rail's labels are the leftmost nodes with each tab's text.
        val tops = labels.map { label ->
            compose.onAllNodesWithText(label).fetchSemanticsNodes().minBy { it.boundsInRoot.left }.boundsInRoot.top
        }
        assertEquals(tops.sorted(), tops)
        // The avatar sits at the rail's foot.
        assertTrue(compose.onNodeWithText("MG").fetchSemanticsNode().boundsInRoot.top > tops.last())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths in the top bar
    fun aSuperAdminPicksTheClientThenTheRestaurant() {
        launch()
        signIn("u-admin", landsOn = "Escolha o cliente")
        tap("Grupo Sabor")
        waitFor("Escolha o restaurante")
        tap("Sabor Praia")
        waitFor("Sabor Praia")
        assertEquals("t-sabor", AppConfig.tenantId)
        assertEquals("r-praia", AppConfig.restaurantId)
        // A client with one restaurant opens it; its longer name leaves the avatar whole.
        compose.onNodeWithText("AA").performClick()
        tap("Trocar contexto")
        tap("Casa Norte")
        waitFor("Casa Norte Bistrô")
        // The avatar keeps its full 38 dp next to the longer restaurant name.
        compose.onNodeWithText("AA").assertWidthIsEqualTo(38.dp).performClick()
        tap("Sair")
        waitFor("Entrar com Microsoft")
    }

    @Test
    fun theUserMenuChangesContextAndSignsOut() {
        launch()
        signIn("u-owner", landsOn = "Escolha o restaurante")
        tap("Sabor Centro")
        waitFor("Carla")
        compose.onNodeWithText("OD").performClick()
        tap("Trocar contexto")
        waitFor("Escolha o restaurante")
        tap("Sabor Praia")
        // The empty queue shows that the switch took effect.
        waitFor("Nenhum pedido aberto") // not Sabor Centro's queue
        assertEquals("r-praia", AppConfig.restaurantId)
        compose.onNodeWithText("OD").performClick()
        tap("Sair")
        waitFor("Entrar com Microsoft")
        assertNull(AppConfig.bearerToken)
    }

    @Test
    fun aCancelAStateMismatchOrAProviderErrorDoesNotSignIn() {
        launch()
        tap("Entrar com Microsoft")
        val late = authorize("u-manager")
        // The redirect from the cancelled attempt comes in late and must not sign in.
        tap("Cancelar")
        redirect(late)
        tap("Entrar com Microsoft")
        val redirect = authorize("u-manager")
        // Changing the state parameter gives the mismatch error.
        redirect(redirect.replace(Regex("state=[^&]*"), "state=forged"))
        waitFor("state divergente")
        tap("Entrar com Microsoft")
        authorize("u-manager")
        // The provider's error_description is shown with its plus signs decoded as spaces.
        redirect("com.draravex.gestor://auth?error=access_denied&error_description=Acesso+negado+pelo+provedor")
        waitFor("Acesso negado pelo provedor")
        assertNull(AppConfig.bearerToken)
        compose.onNodeWithText("Entrar com Microsoft").assertExists()
    }

    @Test
    fun aRestartWithTheStoredTokenRestoresTheSession() {
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        val token = AppConfig.bearerToken
        // Relaunching without signing in goes straight to the restaurant, with the same token.
        launch()
        waitFor("Sabor Centro")
        assertEquals(token, AppConfig.bearerToken)
    }

    @Test
    fun anExpiredAccessTokenIsRenewedOnceThroughTheRefreshToken() {
        // Access tokens from the identity provider live one second; the 1.5-second sleep lets this
        // one expire, so the relaunch has to renew it.
        idp.accessTokenSeconds = 1
        launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        val expired = AppConfig.bearerToken
        Thread.sleep(1_500)
        idp.accessTokenSeconds = 300 // the renewed token outlives a slow machine's restart
        launch()
        waitFor("Sabor Centro")
        assertNotEquals(expired, AppConfig.bearerToken)
    }

    @Test
    fun aCrashFromThePreviousRunShowsUntilDismissed() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A last_crash.txt in filesDir makes the banner show its text.
        File(context.filesDir, "last_crash.txt").writeText("java.lang.IllegalStateException: boom")
        launch()
        waitFor("IllegalStateException: boom")
        tap("Dispensar")
        compose.onNodeWithText("Dispensar").assertDoesNotExist()
        // After Dispensar the banner also stays away on the next launch.
        launch()
        waitFor("Entrar com Microsoft")
        compose.onNodeWithText("Dispensar").assertDoesNotExist()
    }

    @Test
    fun fiveTapsOnTheLogoRevealTheApiHostField() {
        launch()
        val logo = compose.onNodeWithContentDescription("DraraVex")
        // Four taps leave the field hidden; the fifth shows it.
        repeat(4) { logo.performClick() }
        compose.onNodeWithText("URL da API").assertDoesNotExist()
        logo.performClick()
        // The URL is typed with a trailing slash and stored without it.
        compose.onNodeWithText("URL da API").performTextReplacement("${backend.baseUrl}/")
        signIn("u-manager", landsOn = "Sabor Centro")
        assertEquals(backend.baseUrl, AppConfig.apiBaseUrl)
    }
}
