package com.draravex.gestor.feature.tables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draravex.gestor.core.ElapsedSeverity
import com.draravex.gestor.core.elapsedSeverity
import com.draravex.gestor.core.fullscreenSupported
import com.draravex.gestor.core.parseBackendInstant
import com.draravex.gestor.ui.theme.GestorColors
import kotlinx.datetime.Instant
import kotlin.math.roundToInt

/** Chip com o tempo decorrido desde a abertura (openedAt). Cores pelo nível
 *  de espera. */
@Composable
private fun TableTimerPill(openedAt: String, now: Instant, modifier: Modifier = Modifier) {
    val t = parseBackendInstant(openedAt)
    // The when below must stay exhaustive over ElapsedSeverity; adding a value breaks compilation
    // until it gets a colour pair.
    val sev = elapsedSeverity(t, now, 45, 90)
    val (bg, fg) = when (sev) {
        ElapsedSeverity.DANGER -> GestorColors.dangerSoft to GestorColors.danger
        ElapsedSeverity.WARN -> GestorColors.warnSoft to GestorColors.warn
        ElapsedSeverity.OK -> GestorColors.oliveSoft to GestorColors.olive
    }
    // A 999 dp radius exceeds any pill height, so the corners clamp to a fully rounded end.
    Surface(modifier, shape = RoundedCornerShape(999.dp), color = bg, shadowElevation = 2.dp) {
        Text(
            clockLabel(t, now),
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            color = fg,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Centraliza o nó da mesa sobre a coordenada de tela (x,y = centro da mesa). */
private fun tableNodeOffset(x: Float, w: Float, y: Float, h: Float, d: Density): IntOffset {
    // w and h are in dp and converted to px, while x and y are already px. Example: w = 80 at
    // density 2 gives 160 px, half 80, so x = 300 puts the left edge at 220.
    val px = with(d) { w.dp.toPx() / 2f }
    val py = with(d) { h.dp.toPx() / 2f }
    // Each half-size is subtracted before rounding, so fractional pixels are rounded once per
    // axis.
    return IntOffset((x - px).roundToInt(), (y - py).roundToInt())
}

/** Pills flutuantes sobre o viewport, quebrando em linhas conforme a largura
 *  (FlowRow). Botões com raio total em fundo `surface`. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FloorToolbar(
    modifier: Modifier,
    tableCount: Int,
    zoom: Float,
    editMode: Boolean,
    fullscreen: Boolean,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
    onFit: () -> Unit,
    onEnterEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onSaveEdit: () -> Unit,
    onToggleFull: () -> Unit,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Surface(shape = RoundedCornerShape(999.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp) {
            Text(
                "$tableCount mesas",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        Surface(shape = RoundedCornerShape(999.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp) {
            Row(
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PillText(symbol = "−", minWidth = 32, onClick = onZoomOut)
                Spacer(Modifier.width(4.dp))
                // Zoom 1.25 shows "125%". The fixed 44 dp width keeps the pill from resizing as
                // the digit count changes.
                Text(
                    "${(zoom * 100).roundToInt()}%",
                    modifier = Modifier.width(44.dp),
                    textAlign = TextAlign.Center,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.width(4.dp))
                PillText(symbol = "+", minWidth = 32, onClick = onZoomIn)
            }
        }
        FloorPillButton("Centralizar", onFit)
        // In edit mode, Editar is replaced by Cancelar and Salvar, so leaving edit mode goes
        // through one of those two.
        if (editMode) {
            FloorPillButton("Cancelar", onCancelEdit)
            FloorPillButton("Salvar", onSaveEdit)
        } else {
            FloorPillButton("Editar", onEnterEdit)
        }
        // Where fullscreen is unsupported, the toggle is not shown at all.
        if (fullscreenSupported) {
            FloorPillButton(if (fullscreen) "Sair" else "Tela cheia", onToggleFull)
        }
    }
}

@Composable
private fun FloorPillButton(label: String, onClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(999.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp) {
        Text(
            label,
            modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
    }
}

@Composable
private fun PillText(symbol: String, minWidth: Int, onClick: () -> Unit) {
    Text(
        symbol,
        modifier = Modifier
            .width(minWidth.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
