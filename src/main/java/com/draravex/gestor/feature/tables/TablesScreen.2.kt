package com.draravex.gestor.feature.tables

import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.toggleFullscreen
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.EditorialCard
import com.draravex.gestor.ui.theme.GestorColors
import kotlinx.datetime.Instant

/**
 * Planta das mesas: canvas com pan (arrastar o fundo), zoom (ctrl+scroll ou pinça) e
 * drag de cada cartão em edição. Posições lógicas guardadas como % em [positions].
 */
@Composable
private fun FloorCanvas(
    modifier: Modifier,
    tables: List<RestaurantTable>,
    orders: Map<String, OrderResponse>,
    positions: SnapshotStateMap<String, Offset>,
    shapeOf: (RestaurantTable) -> String,
    now: Instant,
    editMode: Boolean,
    highlightId: String?,
    onOpenTable: (RestaurantTable) -> Unit,
    onSelectForLayout: (RestaurantTable) -> Unit,
    onEnterEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onSaveEdit: () -> Unit,
) {
    val density = LocalDensity.current
    val widthPx = with(density) { 1000.dp.toPx() }
    val heightPx = with(density) { 700.dp.toPx() }
    val padPx = with(density) { 180.dp.toPx() }
    val gridPx = with(density) { 26.dp.toPx() }
    val dotR = with(density) { 1.2.dp.toPx() }

    var panX by remember { mutableStateOf(0f) }
    var panY by remember { mutableStateOf(0f) }
    var zoom by remember { mutableStateOf(1f) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var fullscreen by remember { mutableStateOf(false) }
    // O ajuste inicial deve acontecer depois de o canvas obter tamanho real;
    // marca se esse ajuste já foi feito, para não o refazer a cada recomposição.
    var fitted by remember { mutableStateOf(false) }

    // Muda o zoom mantendo fixo o ponto (ax, ay) da vista.
    fun zoomAt(nz: Float, ax: Float, ay: Float) {
        val z = nz.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Screen position is logical * zoom + pan, so solving for pan keeps the content under (ax,
        // ay) still. Example: pan 0, anchor 100, zoom 1 to 2 gives pan = 100 - 100 * 2 = -100, and
        // logical 100 still lands at 200 - 100 = 100.
        panX = ax - (ax - panX) * (z / zoom)
        panY = ay - (ay - panY) * (z / zoom)
        zoom = z
    }

    // Posição da mesa em px da planta (sem zoom nem pan).
    fun logicalOf(table: RestaurantTable, index: Int): Offset {
        // Lookup order: an unsaved edit in positions, then the stored posX/posY, then autoPos by
        // list index.
        val lp = positions[table.id] ?: Offset(
            table.posX?.toFloat() ?: autoPos(index).first.toFloat(),
            table.posY?.toFloat() ?: autoPos(index).second.toFloat(),
        )
        // Positions are percentages of the fixed 1000 x 700 dp plane, so x = 50 maps to 500 dp
        // whatever the viewport size.
        return Offset(widthPx * lp.x / 100f, heightPx * lp.y / 100f)
    }

    fun fit() {
        val vw = viewport.width
        val vh = viewport.height
        // Without a size or any table the bounds would stay infinite and zoom and pan would become
        // NaN.
        if (vw <= 0 || vh <= 0 || tables.isEmpty()) return
        var minX = Float.POSITIVE_INFINITY; var maxX = Float.NEGATIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY; var maxY = Float.NEGATIVE_INFINITY
        tables.forEachIndexed { i, t ->
            val p = logicalOf(t, i)
            val x = p.x; val y = p.y
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
        // The padding on each side keeps cards at the edge from being cut off, and it keeps cw
        // above zero when there is a single table or all tables share a point.
        val cw = (maxX - minX) + padPx * 2f
        val ch = (maxY - minY) + padPx * 2f
        // Taking the smaller ratio makes both axes fit. The result is floored at MIN_ZOOM and then
        // capped at MAX_ZOOM.
        val z = minOf((vw / cw).coerceAtLeast(MIN_ZOOM), (vh / ch).coerceAtLeast(MIN_ZOOM), MAX_ZOOM)
        zoom = z
        // Places the midpoint of the tables' bounding box at the centre of the viewport.
        panX = vw / 2f - ((minX + maxX) / 2f) * z
        panY = vh / 2f - ((minY + maxY) / 2f) * z
    }

    // Ajuste inicial quando a vista fica pronta (tamanho conhecido + mesas
    // carregadas), uma vez por montagem.
    LaunchedEffect(viewport, tables.size) {
        // Because of fitted, later resizes or changes in table count never refit automatically.
        // Only the toolbar's fit does.
        if (!fitted && viewport.width > 0 && viewport.height > 0 && tables.isNotEmpty()) {
            fit()
            fitted = true
        }
    }

    val gridColor = GestorColors.Ink300.copy(alpha = 0.35f)

    EditorialCard(modifier = modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged { viewport = it }
                .drawBehind {
                    val step = zoom * gridPx
                    // Below 4 px per cell the grid is skipped instead of drawing a very dense
                    // field of dots.
                    if (step >= 4f) {
                        // Kotlin % keeps the sign of the dividend, so a negative pan is shifted
                        // into [0, step). Example: pan -30 with step 26 gives -4, which becomes
                        // 22.
                        var x = (panX % step); if (x < 0) x += step
                        var y = (panY % step); if (y < 0) y += step
                        while (y <= size.height) {
                            var gx = x
                            while (gx <= size.width) {
                                drawCircle(gridColor, dotR, Offset(gx, y))
                                gx += step
                            }
                            y += step
                        }
                    }
                }
                // Pan: arrastar o fundo move a vista.
                .pointerInput(Unit) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        panX += dragAmount.x
                        panY += dragAmount.y
                    }
                }
                // Zoom: ctrl+scroll em rato (desktop) ou pinça multi-dedo (móvel).
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Scroll) {
                                val ev = event.changes.first()
                                // Plain scroll without ctrl or a pressed button is neither zoomed
                                // nor consumed.
                                if (ev.pressed || event.keyboardModifiers.isCtrlPressed) {
                                    val dy = ev.scrollDelta.y
                                    // Each scroll event changes zoom by a fixed 0.15 whatever its
                                    // size. Positive dy zooms out.
                                    zoomAt(zoom + (if (dy > 0f) -0.15f else 0.15f), ev.position.x, ev.position.y)
                                    ev.consume()
                                }
                            } else if (event.changes.count { it.pressed } >= 2) {
                                val zoomChange = event.calculateZoom()
                                if (zoomChange != 1f) {
                                    val c = event.calculateCentroid()
                                    zoomAt(zoom * zoomChange, c.x, c.y)
                                }
                                event.changes.forEach { it.consume() }
                            }
                        }
                    }
                }
        ) {
            tables.forEachIndexed { index, table ->
                val logical = logicalOf(table, index)
                // The same mapping that zoomAt keeps stable.
                val x = logical.x * zoom + panX
                val y = logical.y * zoom + panY
                TableNode(
                    table,
                    orders[table.id],
                    x, y,
                    zoom,
                    shapeOf(table),
                    editMode,
                    table.id == highlightId,
                    now,
                    { onOpenTable(table) },
                    { onSelectForLayout(table) },
                ) { delta ->
                    val cur = positions[table.id] ?: Offset(
                        table.posX?.toFloat() ?: autoPos(index).first.toFloat(),
                        table.posY?.toFloat() ?: autoPos(index).second.toFloat(),
                    )
                    // The drag delta is in screen px. Dividing by zoom gives plane px, and
                    // dividing by the plane size gives a percentage. Example: zoom 2 and a 40 px
                    // drag on a 1000 px plane move the card 40 / 2 / 1000 * 100 = 2%.
                    positions[table.id] = Offset(
                        cur.x + delta.x / zoom / widthPx * 100f,
                        cur.y + delta.y / zoom / heightPx * 100f,
                    )
                }
            }

            // Ferramentas do mapa: zoom, ajustar, edição e ecrã inteiro.
            FloorToolbar(
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(10.dp),
                tables.size,
                zoom,
                editMode,
                fullscreen,
                {
                    // The toolbar steps zoom by 0.1 around the viewport centre, and zoomAt clamps
                    // the result.
                    val z = zoom - 0.1f
                    zoomAt(z, viewport.width / 2f, viewport.height / 2f)
                },
                {
                    val z = zoom + 0.1f
                    zoomAt(z, viewport.width / 2f, viewport.height / 2f)
                },
                { fit() },
                onEnterEdit,
                onCancelEdit,
                onSaveEdit,
            ) {
                // The new value is stored locally before toggleFullscreen is called with it, so
                // the toolbar and the window agree.
                val will = !fullscreen; fullscreen = will; toggleFullscreen(will)
            }

            // Dica de o que o gesto/área faz (depende do contexto).
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(10.dp),
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 3.dp,
            ) {
                Text(
                    text = if (editMode) "Edição · arraste as mesas livremente"
                           else "Arraste o mapa para mover · ctrl+scroll ou pinça para zoom",
                    style = MaterialTheme.typography.labelSmall,
                    color = GestorColors.Ink400,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
    }
}
