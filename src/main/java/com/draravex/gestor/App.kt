/*
 * Decides which screen the app shows, from the session state of a single remembered AppGraph, and
 * builds the main shell with tab navigation once a restaurant is ready. App restores the stored
 * session, then passes each login redirect to the OIDC flow, and switches between login, tenant
 * picker, restaurant picker and Shell as the state changes. Shell holds the selected tab and five
 * view models that live in the ViewModelStore, so every tab and both layouts use the same
 * instances. The pickers, the user menu and the crash banner act only through callbacks into
 * graph.session or AppConfig, and the next session state they produce decides what is recomposed.
 */
package com.draravex.gestor

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.core.AuthBridge
import com.draravex.gestor.data.CurrentUser
import com.draravex.gestor.data.SessionState
import com.draravex.gestor.feature.conta.ContaScreen
import com.draravex.gestor.feature.conta.ContaViewModel
import com.draravex.gestor.feature.kitchen.KitchenScreen
import com.draravex.gestor.feature.kitchen.KitchenViewModel
import com.draravex.gestor.feature.login.LoginScreen
import com.draravex.gestor.feature.login.RestaurantPicker
import com.draravex.gestor.feature.login.TenantPicker
import com.draravex.gestor.feature.neworder.NewOrderScreen
import com.draravex.gestor.feature.neworder.NewOrderViewModel
import com.draravex.gestor.feature.queue.QueueScreen
import com.draravex.gestor.feature.queue.QueueViewModel
import com.draravex.gestor.feature.tables.TablesScreen
import com.draravex.gestor.feature.tables.TablesViewModel
import com.draravex.gestor.ui.theme.GestorColors
import com.draravex.gestor.ui.theme.GestorTheme

// Raiz do app: escolhe Login x Shell pelo estado da sessão.
@Composable
fun App(wideLayout: Boolean = false) {
    GestorTheme {
        // Remembered so that recompositions keep one graph. Its session, oidc, api and cepClient
        // are the objects that every screen below receives.
        val graph = remember { AppGraph() }
        // Each new SessionState emitted by graph.session recomposes App, and the when below picks
        // the screen for it.
        val session by graph.session.state.collectAsState()

        // Configuração única ao entrar na composição: restaura a sessão guardada, depois entrega
        // cada redirect do login ao fluxo OIDC.
        LaunchedEffect(Unit) {
            // Inside the effect the steps run in order, so the stored session has finished
            // restoring before any redirect is handed to oidc. With the Unit key the block is not
            // restarted on recomposition, only when App re-enters composition.
            graph.session.bootstrap()
            // Redirects are completed one at a time, in arrival order. The collection is cancelled
            // with the effect's coroutine when App leaves composition.
            AuthBridge.redirects.collect { graph.oidc.complete(it) }
        }

        // Crash da última execução, lido uma vez; "Dispensar" limpa o registro.
        var lastCrash by remember { mutableStateOf(AppConfig.lastCrash) }

        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                // The banner reads the local state, not AppConfig, so dismissing must clear both:
                // the stored record for later runs and the local value to hide it now.
                lastCrash?.let { CrashReport(it) { AppConfig.clearLastCrash(); lastCrash = null } }
                // Binding to s is needed because a delegated property cannot be smart-cast, and
                // the branches read s.user, s.restaurants and s.restaurant.
                when (val s = session) {
                    SessionState.SignedOut -> LoginScreen(graph.session, graph.oidc)
                    is SessionState.NeedsTenant -> TenantPicker(
                        s.user,
                        onSignOut = { graph.session.signOut() },
                        onPick = { graph.session.selectTenant(it) },
                    )
                    is SessionState.NeedsRestaurant -> RestaurantPicker(
                        s.user,
                        s.restaurants,
                        onSignOut = { graph.session.signOut() },
                        onPick = { graph.session.selectRestaurant(it) },
                    )
                    is SessionState.Ready -> Shell(graph, s.user, s.restaurant.name, wideLayout)
                }
            }
        }
    }
}

// Avatar com menu do usuário: cabeçalho (nome, e-mail, papel), trocar contexto e sair.
@Composable
private fun UserMenuHost(user: CurrentUser, graph: AppGraph) {
    // Only this flag expands the menu. Each action below resets it before calling the session, so
    // the menu is already closed when the session changes the screen.
    var open by remember { mutableStateOf(false) }
    Box {
        Surface(
            onClick = { open = true },
            modifier = Modifier.size(38.dp),
            shape = CircleShape,
            color = GestorColors.darkAccent,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = initialsOf(user.name),
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // A tap outside the menu or the back gesture triggers onDismissRequest, which only closes
        // the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).widthIn(min = 220.dp, max = 300.dp)) {
                // A null name shows an empty title line. The email and role rows are left out
                // entirely when their values are null.
                Text(user.name ?: "", style = MaterialTheme.typography.titleSmall)
                user.email?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // roleLabel returns any role it does not recognise unchanged, so new role codes
                // appear as raw text instead of disappearing.
                user.role?.let { r ->
                    Text(
                        roleLabel(r),
                        style = MaterialTheme.typography.labelSmall,
                        color = GestorColors.darkAccent,
                    )
                }
            }
            HorizontalDivider()
            // Only closes the menu and delegates to graph.session. Any screen change comes from
            // the session state that follows.
            DropdownMenuItem(
                text = { Text("Trocar contexto") },
                onClick = { open = false; graph.session.changeContext() },
            )
            DropdownMenuItem(
                text = { Text("Sair", color = MaterialTheme.colorScheme.error) },
                onClick = { open = false; graph.session.signOut() },
            )
        }
    }
}

// Iniciais da primeira letra de até 2 palavras do nome; sem letras vira "·".
private fun initialsOf(name: String?): String {
    // Example: "  ana  maria silva " becomes ["ana", "maria", "silva"] after trimming and
    // splitting on runs of whitespace, then take(2) keeps "ana" and "maria". A null or all-blank
    // name yields an empty list here.
    val parts = (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotBlank() }.take(2)
    val initials = parts.mapNotNull { it.firstOrNull()?.uppercase() }.joinToString("")
    // With the example above this returns "AM". An empty list gives no initials, so the avatar
    // falls back to the middle dot.
    return if (initials.isEmpty()) "·" else initials
}

// Labels pt-BR de role.
private fun roleLabel(role: String): String = when (role) {
    "SUPER_ADMIN" -> "Equipe DraraVex"
    "OWNER" -> "Proprietário"
    "MANAGER" -> "Gerente"
    "WAITER" -> "Garçom"
    "CASHIER" -> "Caixa"
    "KITCHEN" -> "Cozinha"
    else -> role
}

// Crash da última execução. Aparece só quando há crash guardado; "Dispensar" limpa.
@Composable
private fun CrashReport(trace: String, onDismiss: () -> Unit) {
    // The banner sits above the session screens in App's Column, so its height is taken from the
    // space left for them.
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(
            "O app fechou com um erro na última execução - detalhe técnico:",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
        // SelectionContainer lets the user select and copy the trace text.
        SelectionContainer {
            // Only the first 1600 characters are shown. The 200dp height cap and the vertical
            // scroll keep a long trace from pushing the rest of the screen down.
            Text(
                trace.take(1600),
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState()),
            )
        }
        TextButton(onClick = onDismiss) { Text("Dispensar") }
    }
}

/**
 * Main screen once a restaurant is ready. One tab state and one set of view models feed two
 * lambdas, topBarContent and content, that both the wide and the compact layouts reuse.
 */
@Composable
private fun Shell(graph: AppGraph, user: CurrentUser, restaurantName: String, wideLayout: Boolean) {
    // Held with remember, so the tab starts again at QUEUE whenever Shell enters composition anew.
    var tab by remember { mutableStateOf(Tab.QUEUE) }

    // VMs criados acima da escolha wide/compact: o estado sobrevive à troca de layout. When the
    // Shell leaves for good (sign-out, another restaurant) they are cleared, so the next Shell
    // starts afresh; a rotation keeps them.
    val store = checkNotNull(LocalViewModelStoreOwner.current).viewModelStore
    // If the context is not an Activity, activity is null. The null check below then counts as no
    // configuration change, so the store is always cleared on dispose.
    val activity = LocalContext.current as? Activity
    // Clearing is skipped only while the Activity reports isChangingConfigurations. Any other
    // disposal clears every view model in this store, and not only the five created here.
    DisposableEffect(store) { onDispose { if (activity?.isChangingConfigurations != true) store.clear() } }
    // viewModel with an initializer builds the instance the first time only, keyed by its class in
    // this store. Later compositions, either layout included, get the same object back.
    val queueViewModel = viewModel { QueueViewModel(graph.api) }
    val kitchenViewModel = viewModel { KitchenViewModel(graph.api) }
    val tablesViewModel = viewModel { TablesViewModel(graph.api) }
    // The same NewOrderViewModel serves NewOrderScreen and the Tables callbacks, so a preset made
    // from the Tables tab is still there when the New order tab opens.
    val newOrderViewModel = viewModel { NewOrderViewModel(graph.api, graph.cepClient) }
    val contaViewModel = viewModel { ContaViewModel(graph.api) }

    // Conteúdo da barra superior: marca à esquerda, restaurante e avatar à direita.
    val topBarContent: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Logo(size = 36.dp, tint = Color.Unspecified)
                    // Used as an expression without an else branch, this when compiles only while
                    // it covers every BuildApp value.
                    val appWordmark = when (currentBuildApp()) {
                        BuildApp.STAFF -> "RESTAURANTE E DIRETOR"
                        BuildApp.KDS -> "RESTAURANTE E DIRETOR · COZINHA"
                        BuildApp.ADMIN -> "RESTAURANTE E DIRETOR · ADMIN"
                    }
                    Text(
                        appWordmark,
                        style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 1.4.sp),
                        color = GestorColors.ink900,
                        fontWeight = if (wideLayout || currentBuildApp() == BuildApp.KDS) FontWeight.Bold else FontWeight.SemiBold,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank restaurant name leaves the chip out, and the avatar alone sits on
                    // the right.
                    if (restaurantName.isNotBlank()) {
                        // weight with fill = false lets the chip shrink to the space left over,
                        // and it never grows past 160dp. A long name is cut to one line with an
                        // ellipsis.
                        Text(
                            restaurantName,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            // The name gives way, so the avatar keeps its 38dp.
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .widthIn(max = 160.dp)
                                .clip(RoundedCornerShape(100))
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = .07f))
                                .padding(horizontal = 9.dp, vertical = 3.dp),
                        )
                    }
                    // No layout estreito o avatar fica na barra; no wide ele vai para o rail.
                    if (!wideLayout) {
                        // In the wide layout the rail hosts the avatar, so the avatar appears in
                        // only one place in either layout.
                        UserMenuHost(user = user, graph = graph)
                    }
                }
            }
        }
    }

    // Faixa centralizada limitada a 1040dp, com folga inferior de 16dp.
    val content: @Composable (Modifier) -> Unit = { modifier ->
        Box(modifier, contentAlignment = Alignment.TopCenter) {
            // widthIn comes before fillMaxSize, so the fill is capped at 1040dp. On wider windows
            // the outer Box's TopCenter alignment centres the strip.
            Box(
                Modifier
                    .widthIn(max = 1040.dp)
                    .fillMaxSize()
                    .padding(bottom = 16.dp),
            ) {
                // Each screen receives the view model created above, so switching tabs keeps its
                // state instead of rebuilding it.
                when (tab) {
                    Tab.QUEUE -> QueueScreen(queueViewModel)
                    Tab.KITCHEN -> KitchenScreen(kitchenViewModel)
                    Tab.NEW_ORDER -> NewOrderScreen(newOrderViewModel)
                    // Each callback sets the preset before switching tabs, so the New order tab
                    // already has the table, or the table and order, when it first composes.
                    Tab.TABLES -> TablesScreen(
                        tablesViewModel,
                        onNewOrderForTable = { table ->
                            newOrderViewModel.presetTable(table)
                            tab = Tab.NEW_ORDER
                        },
                        onAddItemsToOrder = { table, order ->
                            newOrderViewModel.presetAppend(table, order)
                            tab = Tab.NEW_ORDER
                        },
                    )
                    // Tab has five entries, and this when handles each of them once.
                    Tab.CONTA -> ContaScreen(contaViewModel)
                }
            }
        }
    }

    // The view models and tab live above this branch, so switching between wide and compact keeps
    // the selected tab and the screen state.
    if (wideLayout) {
        // Wide: barra superior única + NavigationRail lateral com o avatar no pé.
        Column(Modifier.fillMaxSize()) {
            Surface(
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 3.dp,
            ) { topBarContent() }
            Row(Modifier.fillMaxSize()) {
                NavigationRail(
                    containerColor = GestorColors.ink900,
                ) {
                    // Tab.entries order sets the order of the items in both the rail and the
                    // bottom bar.
                    Tab.entries.forEach { t ->
                        NavigationRailItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { TabGlyph(t) },
                            label = { TabLabel(t) },
                            colors = NavigationRailItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = GestorColors.paper,
                                indicatorColor = GestorColors.darkAccent,
                                unselectedIconColor = GestorColors.ink300,
                                unselectedTextColor = GestorColors.ink300,
                            ),
                        )
                    }
                    // The weighted Spacer takes the remaining height of the rail and pushes the
                    // avatar to its bottom.
                    Spacer(Modifier.weight(1f))
                    Box(Modifier.padding(bottom = 14.dp)) {
                        UserMenuHost(user = user, graph = graph)
                    }
                }
                // Here there is no Scaffold inset to apply. The content fills the space beside the
                // rail and below the top bar.
                content(Modifier.fillMaxSize())
            }
        }
    } else {
        // Phone: barra superior + navegação inferior.
        Scaffold(
            topBar = {
                Surface(
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 3.dp,
                ) { topBarContent() }
            },
            bottomBar = {
                NavigationBar(
                    containerColor = GestorColors.ink900,
                ) {
                    // With alwaysShowLabel set to false, only the selected item shows its label in
                    // the bottom bar.
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { TabGlyph(t) },
                            label = { TabLabel(t) },
                            alwaysShowLabel = false,
                            colors = NavigationBarItemDefaults.colors(
                                indicatorColor = GestorColors.paper,
                                selectedIconColor = GestorColors.darkAccent,
                                unselectedIconColor = GestorColors.ink300,
                                selectedTextColor = GestorColors.darkAccent,
                                unselectedTextColor = GestorColors.ink300,
                            ),
                        )
                    }
                }
            },
        ) { padding -> content(Modifier.fillMaxSize().padding(padding)) }
    }
}
