/*
 * Draws the sign-in screen and the two selection screens shown after sign-in. LoginScreen holds
 * the UI state (logo tap count, advanced flag, editable API base URL) and collects busy and error
 * from the OidcFlow. It passes these values down to BrandPanel and AccessColumn, which report taps
 * and edits back through callbacks. Pressing sign-in copies the edited base URL into AppConfig and
 * then calls oidc.begin(). TenantPicker and RestaurantPicker render a CurrentUser's choices: the
 * tenant picker runs a suspending onPick in a coroutine with its own busy and error state, while
 * the restaurant picker hands the choice straight to onPick.
 */
package com.draravex.gestor.feature.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.core.oidcSignInSupported
import com.draravex.gestor.data.CurrentUser
import com.draravex.gestor.data.OidcFlow
import com.draravex.gestor.data.RestaurantSummary
import com.draravex.gestor.data.SessionManager
import com.draravex.gestor.data.TenantSummary
import com.draravex.gestor.resources.Res
import com.draravex.gestor.resources.logo_lockup_dark
import com.draravex.gestor.ui.components.ErrorBanner
import com.draravex.gestor.ui.components.Kicker
import com.draravex.gestor.ui.theme.GestorColors
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * Sign-in screen. On a wide screen (840dp and up) a brand panel sits beside
 * the access column; on a narrow one the panel is a compact band above it.
 */
@Composable
fun LoginScreen(session: SessionManager, oidc: OidcFlow) {
    // API host override, revealed after tapping the logo five times.
    var advanced by remember { mutableStateOf(false) }
    // Counts logo taps and is never reset, so once it reaches 5, advanced stays true for as long
    // as LoginScreen stays in composition.
    var brandTaps by remember { mutableIntStateOf(0) }
    // Seeded from AppConfig.apiBaseUrl on first composition only. Edits stay local until the
    // sign-in button writes them back.
    var baseUrl by remember { mutableStateOf(AppConfig.apiBaseUrl) }
    // collectAsState with no initial value reads the flow's current value. Each change recomposes
    // this screen, which drives the disabled button, the spinner and the error banner.
    val busy by oidc.busy.collectAsState()
    val error by oidc.error.collectAsState()
    // Remembered once, so every recomposition passes the same lambda, and it still reads and
    // writes the live delegated state. The fifth tap takes brandTaps from 4 to 5, so 5 >= 5 sets
    // advanced. Later taps keep counting and set it again, with no further effect.
    val onBrandTap: () -> Unit = remember { { if (++brandTaps >= 5) advanced = true } }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Picks the layout from the available width. For example, a 900dp window gets the
        // side-by-side Row, and an 800dp one gets the stacked Column.
        if (maxWidth >= 840.dp) {
            Row(Modifier.fillMaxSize()) {
                // Both halves have weight 1f, so the brand panel and the access side split the
                // width evenly.
                BrandPanel(Modifier.weight(1f).fillMaxHeight(), compact = false, onTap = onBrandTap)
                // Only the right half scrolls; the brand panel on the left stays fixed while long
                // content or the keyboard pushes the form.
                Box(
                    Modifier.weight(1f).fillMaxHeight().background(GestorColors.paper).verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.Center,
                ) {
                    // AccessColumn gets baseUrl as a value plus a setter, so the text field state
                    // lives here and survives switching between the wide and narrow layouts.
                    AccessColumn(oidc, busy, error, advanced, baseUrl, { baseUrl = it }, Modifier.padding(32.dp))
                }
            }
        } else {
            // Here one scroll wraps everything, so the brand band scrolls away together with the
            // form.
            Column(Modifier.fillMaxSize().background(GestorColors.paper).verticalScroll(rememberScrollState())) {
                BrandPanel(Modifier.fillMaxWidth(), compact = true, onTap = onBrandTap)
                AccessColumn(oidc, busy, error, advanced, baseUrl, { baseUrl = it }, Modifier.padding(24.dp).fillMaxWidth())
            }
        }
    }
}

/** Brand panel: gradient, a soft glow, the logo and tagline. [compact] makes
 * it a shorter top band for narrow screens; tapping the logo calls [onTap]. */
@Composable
private fun BrandPanel(modifier: Modifier = Modifier, compact: Boolean = false, onTap: () -> Unit) {
    // This Box gets its size only from the caller's modifier. In the wide layout that is the full
    // half-height; in compact mode the height comes from the content column and its padding.
    Box(
        modifier
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF2A070D), GestorColors.accent, Color(0xFF96331E)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Soft glow bleeding off the bottom-right corner.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(110.dp, 130.dp)
                .size(340.dp)
                .blur(90.dp)
                .background(GestorColors.gold.copy(alpha = 0.14f), CircleShape),
        )
        // statusBarsPadding keeps the logo clear of the system status bar. Compact mode also adds
        // top and bottom padding, because the band has no fixed height of its own.
        Column(
            Modifier.statusBarsPadding().padding(horizontal = 32.dp)
                .padding(top = if (compact) 34.dp else 0.dp, bottom = if (compact) 38.dp else 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A dedicated interaction source with indication = null makes the logo clickable
            // without a ripple, so the hidden five-tap gesture shows no feedback.
            val tap = remember { MutableInteractionSource() }
            // The logo's height follows from this width through the fixed aspectRatio, so compact
            // mode shrinks it in both directions.
            val logoW = if (compact) 150.dp else 180.dp
            Image(
                painter = painterResource(Res.drawable.logo_lockup_dark),
                contentDescription = "DraraVex",
                modifier = Modifier.clickable(interactionSource = tap, indication = null, onClick = onTap)
                    .width(logoW).aspectRatio(1.2327586f),
            )
            Spacer(Modifier.height(16.dp))
            Text("APP DO GESTOR", color = GestorColors.gold, letterSpacing = 4.sp, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(10.dp))
            Text(
                "Fila de pedidos, novos pedidos e mesas - na palma da mão.",
                modifier = Modifier.widthIn(max = 340.dp), color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** The "Bem-vindo" copy + the Microsoft sign-in block — shared by the
 * narrow (single column) and the wide (right column) layouts. */
@Composable
private fun AccessColumn(
    oidc: OidcFlow,
    busy: Boolean,
    error: String?,
    advanced: Boolean,
    baseUrl: String,
    onBaseUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // widthIn(max = 420dp) before fillMaxWidth caps the fill. In a 600dp-wide container the column
    // is 420dp wide; in a 360dp one it takes all 360dp minus padding.
    Column(modifier.widthIn(max = 420.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Text("Bem-vindo", color = GestorColors.ink900, style = MaterialTheme.typography.headlineMedium)
        Text("Entre com a conta Microsoft do grupo.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

        // The banner appears only while the flow's error is non-null.
        error?.let { ErrorBanner(it) }

        // When this flag is false, only the notice shows. The advanced URL field below sits
        // outside this branch, so it can still be revealed.
        if (oidcSignInSupported) {
            // onClick assigns the base URL to AppConfig before calling oidc.begin(), so the new
            // host is already set when the flow starts. enabled = !busy stops a second begin while
            // one is running.
            Button(
                onClick = { AppConfig.apiBaseUrl = baseUrl; oidc.begin() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = GestorColors.accent, contentColor = Color.White,
                    disabledContainerColor = GestorColors.accent.copy(alpha = 0.6f),
                    disabledContentColor = Color.White.copy(alpha = 0.8f),
                ),
            ) {
                // The button's content changes with busy: a spinner and progress label replace the
                // logo and call to action.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("A autenticar...", fontWeight = FontWeight.SemiBold)
                } else {
                    MicrosoftLogo(Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Entrar com Microsoft", fontWeight = FontWeight.SemiBold)
                }
            }
            // Cancel is offered only while sign-in is running.
            if (busy) {
                // Calls oidc.cancel(); the busy and error values this screen shows are whatever
                // OidcFlow then emits.
                TextButton(onClick = { oidc.cancel() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancelar", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text("Sem acesso? Fale com o gestor do seu restaurante.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else {
            // No in-app sign-in on this platform.
            Text("Acesse pelo aplicativo Android por enquanto.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }

        // API host override; revealed only after the 5× logo tap.
        if (advanced) {
            HorizontalDivider()
            // Disabled while busy, so the host can't change mid sign-in. Every edit flows up
            // through onBaseUrl to LoginScreen's baseUrl.
            OutlinedTextField(value = baseUrl, onValueChange = onBaseUrl, modifier = Modifier.fillMaxWidth(),
                enabled = !busy, label = { Text("URL da API") }, singleLine = true)
        }

        Spacer(Modifier.height(10.dp))
        Text("Ao iniciar sessão, aceita os termos de uso do DraraVex.", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
        Text("© DraraVex", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
    }
}

/** The Microsoft four-square mark, drawn inline (no asset) in its brand colours. */
@Composable
private fun MicrosoftLogo(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The gap is 8% of the width, and each cell is half of what remains. At 18dp the gap is
        // 1.44, each cell is 8.28, and the second column and row start at 9.72 and end at 18. Only
        // the width is used, so the mark is square only on a square canvas, such as the
        // size(18.dp) it gets here.
        val gap = size.width * 0.08f
        val cell = (size.width - gap) / 2f
        drawRect(Color(0xFFF25022), size = Size(cell, cell))
        drawRect(Color(0xFF7FBA00), topLeft = Offset(cell + gap, 0f), size = Size(cell, cell))
        drawRect(Color(0xFF00A4EF), topLeft = Offset(0f, cell + gap), size = Size(cell, cell))
        drawRect(Color(0xFFFFB900), topLeft = Offset(cell + gap, cell + gap), size = Size(cell, cell))
    }
}

/**
 * Lets the signed-in manager pick a client; one tap runs [onPick] for it.
 */
@Composable
fun TenantPicker(user: CurrentUser, onSignOut: (() -> Unit)? = null, onPick: suspend (TenantSummary) -> Boolean) {
    // busy and error are local to this picker. While any pick runs, busy disables every tenant
    // button, so only one onPick is in flight from these buttons.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition; if the picker leaves composition, a pick still
    // running is cancelled.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Card(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A null name gives "Bem-vindo, " with nothing after the comma.
                Kicker("Bem-vindo, ${user.name ?: ""}")
                Text("Escolha o cliente", style = MaterialTheme.typography.headlineMedium)
                error.value?.let { ErrorBanner(it) }
                // orEmpty treats a null tenant list as empty, so no buttons render and the message
                // below shows.
                user.tenants.orEmpty().forEach { tenant ->
                    OutlinedButton(
                        onClick = {
                            busy.value = true; error.value = null
                            scope.launch {
                                // onPick suspends until the attempt finishes. A false result sets
                                // the error message, and busy is cleared after either outcome so
                                // the buttons re-enable.
                                val ok = onPick(tenant)
                                if (!ok) error.value = "Não foi possível entrar neste cliente."
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text(tenant.name) }
                }
                // isNullOrEmpty covers both a null list and an empty one, matching the orEmpty
                // used for the buttons.
                if (user.tenants.isNullOrEmpty()) Text("Nenhum cliente cadastrado na plataforma.")
                // The sign-out button appears only when the caller supplies a callback.
                if (onSignOut != null) {
                    TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
                        Text("Entrar com outra conta")
                    }
                }
            }
        }
    }
}

/** Lets the signed-in manager pick a restaurant. */
@Composable
fun RestaurantPicker(user: CurrentUser, restaurants: List<RestaurantSummary>, onSignOut: (() -> Unit)? = null, onPick: (RestaurantSummary) -> Unit) {
    // Same card layout as TenantPicker, but onPick is not suspending and there is no busy state.
    // The buttons always stay enabled, and each tap calls onPick again.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Card(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Kicker("Bem-vindo, ${user.name ?: ""}")
                Text("Escolha o restaurante", style = MaterialTheme.typography.headlineMedium)
                // The list comes from the restaurants parameter, not from user, so the caller
                // decides what is offered.
                restaurants.forEach { r ->
                    OutlinedButton(onClick = { onPick(r) }, modifier = Modifier.fillMaxWidth()) { Text(r.name) }
                }
                // Shown only when restaurants is empty; the card then holds the heading, this
                // message and the optional sign-out button.
                if (restaurants.isEmpty()) Text("Nenhum restaurante disponível para este usuário.")
                if (onSignOut != null) {
                    TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
                        Text("Entrar com outra conta")
                    }
                }
            }
        }
    }
}
