package com.draravex.gestor.feature.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.statusPillColors
import kotlinx.datetime.Instant
import kotlin.math.roundToInt

private val NODE_H = 64f

@Composable private fun TableNode(
    table: RestaurantTable, order: OrderResponse?,
    screenX: Float, screenY: Float, zoom: Float,
    shapeName: String, editMode: Boolean, highlighted: Boolean,
    now: Instant, onOpen: () -> Unit, onSelectForLayout: () -> Unit, onDrag: (Offset) -> Unit,
) {
    val (bg, fg) = statusPillColors(table.status)
    // Only "ROUND" gives a circle. RECT and any unknown name get rounded corners.
    val shape: Shape = if (shapeName == "ROUND") CircleShape else RoundedCornerShape(12.dp)
    val isRect = shapeName == "RECT"
    // RECT nodes are 1.5 times as wide as tall; the rest are square. At zoom 1 that is 96×64 dp,
    // and at zoom 0.5 it is 48×32 dp.
    val w = (if (isRect) NODE_H * 1.5f else NODE_H) * zoom
    val h = NODE_H * zoom
    val border = if (highlighted) MaterialTheme.colorScheme.primary else fg

    // In edit mode a tap or a drag start only selects the node for layout. Opening the table is
    // possible only outside edit mode.
    val dragMod = if (editMode)
        Modifier.pointerInput(table.id) { detectTapGestures(onTap = { onSelectForLayout() }) }
            .pointerInput(table.id) {
                detectDragGestures(
                    onDragStart = { onSelectForLayout() },
                    onDrag = { ch, d -> ch.consume(); onDrag(d) },
                )
            }
    else Modifier.pointerInput(table.id) { detectTapGestures(onTap = { onOpen() }) }

    Box(
        Modifier.offset {
            // screenX/screenY mark the node's centre
            IntOffset(
                (screenX - w.dp.toPx() / 2f).roundToInt(),
                (screenY - h.dp.toPx() / 2f).roundToInt(),
            )
        }.size(w.dp, h.dp)
    ) {
        Box(
            Modifier.matchParentSize().clip(shape).background(bg)
                .border(if (highlighted) 2.dp else 1.5.dp, border, shape)
                .then(dragMod),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.foundation.layout.Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(table.number, color = fg, fontSize = (17f * zoom).sp,
                    fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The subtitle shows the order total first, then capacity (e.g. "4p"). If both are
                // missing the line is left out.
                val sub = order?.let { moneyCompact(it.total) }
                    ?: table.capacity?.let { "${it}p" } ?: ""
                if (sub.isNotEmpty())
                    Text(sub, color = fg.copy(alpha = 0.85f), fontSize = (10f * zoom).sp,
                        fontFamily = if (order != null) FontFamily.Monospace else FontFamily.Default, maxLines = 1)
            }
        }
        // tempo no topo
        if (order != null && zoom >= 0.5f)
            TableTimerPill(order.openedAt, now, Modifier.align(Alignment.TopCenter).offset(y = (-13).dp))
    }
}
