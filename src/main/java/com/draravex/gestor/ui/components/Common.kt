package com.draravex.gestor.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draravex.gestor.core.ElapsedSeverity
import com.draravex.gestor.ui.theme.GestorColors

/** Rótulos em PT de status e tipo. */
val STATUS_LABEL = mapOf(
    "OPEN" to "Aberto", "SENT_TO_KITCHEN" to "Na cozinha",
    "IN_PREPARATION" to "Preparando", "PARTIALLY_READY" to "Parcial",
    "READY" to "Pronto", "SERVED" to "Servido",
    "BILL_REQUESTED" to "Conta pedida", "CLOSED" to "Fechado", "CANCELLED" to "Cancelado",
    "FREE" to "Livre", "OCCUPIED" to "Ocupada", "RESERVED" to "Reservada", "CLEANING" to "Limpeza",
    "PENDING" to "Pendente", "SENT" to "Enviado", "PREPARING" to "Preparando",
)
val TYPE_LABEL = mapOf(
    "DINE_IN" to "Mesa", "COUNTER" to "Balcão", "TAKEAWAY" to "Viagem", "DELIVERY" to "Entrega",
)

/** Origem marketplace → rótulo do chip. */
val MARKETPLACE_LABEL = mapOf("IFOOD" to "iFood", "FOOD99" to "99Food", "KEETA" to "Keeta")

/** Badge da origem marketplace de um pedido/conta. null/desconhecida -> não renderiza. */
@Composable
fun MarketplaceBadge(source: String?, modifier: Modifier = Modifier) {
    // A null source or any key outside MARKETPLACE_LABEL returns here, so nothing is emitted and
    // no empty space is left in the layout.
    val label = MARKETPLACE_LABEL[source] ?: return
    Pill(label, GestorColors.accentSoft, GestorColors.accentInk, modifier = modifier, dot = false)
}

/**
 * Cabeçote editorial em caixa alta, em uma linha, com o estilo `labelSmall` do tema.
 */
@Composable
fun Kicker(text: String, modifier: Modifier = Modifier) {
    // uppercase() is locale-invariant, so accented letters such as "á" become "Á" the same way on
    // every device.
    Text(
        text.uppercase(),
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Cartão editorial — surface com borda sutil e cantos `shapes.medium` do tema.
 */
@Composable
fun EditorialCard(
    modifier: Modifier = Modifier,
    container: Color = MaterialTheme.colorScheme.surface,
    content: @Composable () -> Unit,
) {
    // The border is the outline color at 18% alpha. Together with the 3.dp elevation, it separates
    // the card from a surface of the same color.
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = container,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.18f)),
    ) { content() }
}

/**
 * Chip de estado/categoria em pill arredondada, com ponto colorido opcional.
 */
@Composable
fun Pill(
    text: String,
    container: Color,
    content: Color,
    modifier: Modifier = Modifier,
    dot: Boolean = true,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(container)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The dot uses the text color, so status chips and their dot always match. Marketplace
        // badges pass dot = false.
        if (dot) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(content),
            )
        }
        Text(
            text,
            color = content,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.3.sp,
            maxLines = 1,
        )
    }
}

/**
 * Pílula de status centralizada — mapeia cada status conhecido para uma cor canônica e
 * evita repetir switches em cada tela. Demais ficam com paleta neutra.
 */
@Composable
fun StatusPill(status: String, modifier: Modifier = Modifier) {
    // A status missing from STATUS_LABEL shows its raw code as text and gets the neutral colors
    // from the else branch, so new backend statuses still render.
    val (container, content) = statusPillColors(status)
    Pill(
        text = STATUS_LABEL[status] ?: status,
        container = container,
        content = content,
        modifier = modifier,
    )
}

/**
 * Cores (container, content) da pílula de status — paleta editorial. Exposto para quem não quer
 * a forma pré-pronta.
 */
@Composable
fun statusPillColors(status: String): Pair<Color, Color> = when (status) {
    "SERVED", "READY", "FREE" -> GestorColors.oliveSoft to GestorColors.olive
    "PARTIALLY_READY", "RESERVED", "BILL_REQUESTED" -> GestorColors.accentSoft to GestorColors.accentInk
    "CANCELLED", "CLOSED" -> GestorColors.dangerSoft to GestorColors.danger
    "SENT_TO_KITCHEN", "SENT", "IN_PREPARATION", "OCCUPIED", "PREPARING" ->
        GestorColors.warnSoft to GestorColors.warn
    "CLEANING" -> GestorColors.paper2 to GestorColors.ink500
    "OPEN", "PENDING" -> GestorColors.paper2 to GestorColors.ink600
    else -> GestorColors.paper2 to GestorColors.ink600
}

/**
 * Tempo decorrido em fonte monoespaçada sobre fundo de acordo com a severidade.
 * Tamanho ajustável (padrão 13sp).
 */
@Composable
fun ElapsedBadge(label: String, severity: ElapsedSeverity, modifier: Modifier = Modifier, fontSize: Int = 13) {
    // This when is an expression over the enum, so adding an ElapsedSeverity entry fails
    // compilation until it gets colors here.
    val (bg, fg) = when (severity) {
        ElapsedSeverity.WARN -> GestorColors.warnSoft to GestorColors.warn
        ElapsedSeverity.OK -> GestorColors.paper2 to GestorColors.ink600
        ElapsedSeverity.DANGER -> GestorColors.dangerSoft to GestorColors.danger
    }
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Valor monetário em fonte mono — alinha R$ verticalmente em listas e totaliza sem trabalho
 * extra de `Row + Spacer`. `emphasized` aplica peso SemiBold para total/sinal forte.
 */
@Composable
fun MoneyText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: Int = 14,
    emphasized: Boolean = false,
    color: Color = Color.Unspecified,
) {
    // Clip with softWrap off keeps the amount on one line and cuts it at the edge with no
    // ellipsis. The width given by the caller must fit the longest expected value.
    Text(
        text,
        modifier = modifier,
        color = color,
        fontSize = fontSize.sp,
        fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
    )
}

/**
 * Bloco de KPI compacto (label + valor) para resumos de conta/sessão/dashboard.
 * Valores surgem em fonte serifada, em mono quando são valores monetários (prefixo "R$").
 * `accent = true` aplica a cor primary.
 */
@Composable
fun KpiCard(label: String, value: String, modifier: Modifier = Modifier, accent: Boolean = false) {
    EditorialCard(modifier = modifier) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Kicker(label)
            // The "R$" prefix check is the only signal for money. A value like "-R$ 5" or " R$ 5"
            // does not start with it, so it gets Serif at 21sp instead of Monospace at 17sp.
            val family = if (value.startsWith("R$")) FontFamily.Monospace else FontFamily.Serif
            val size = if (value.startsWith("R$")) 17 else 21
            Text(
                value,
                color = if (accent) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                fontSize = size.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = family,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Estado vazio padrão. */
@Composable
fun EmptyState(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is applied before the 40.dp padding, so the block spans the full width and the
    // text is inset within it.
    Column(
        modifier.fillMaxWidth().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/** Banner de erro reutilizado pelas telas. */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and fillMaxWidth, clip and background are added after it.
    // The banner therefore always spans the available width with a rounded danger fill.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(GestorColors.dangerSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        Text(message, color = GestorColors.danger, style = MaterialTheme.typography.bodyMedium)
    }
}
