/*
 * Renders the restaurant tables screen in two views: a grid of table cards with occupancy counts,
 * and a pannable, zoomable floor plan whose table positions and shapes can be edited and saved.
 * TablesScreen collects the view model's flows and owns the edit state: live positions, staged
 * shapes and the baselines taken on entering edit mode. The top-level helper functions change that
 * state when FloorCanvas's toolbar buttons fire, and saveLayoutEdit hands the differing tables to
 * viewModel.saveLayout. Positions are kept as percentages of a fixed logical floor and turned into
 * pixels, then zoomed and panned, inside FloorCanvas. Selecting a table outside edit mode opens
 * TableBillDialog, which wraps TablePanel with the bill, item controls and status menu.
 */
package com.draravex.gestor.feature.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draravex.gestor.core.ElapsedSeverity
import com.draravex.gestor.core.elapsedLabel
import com.draravex.gestor.core.elapsedSeverity
import com.draravex.gestor.core.fullscreenSupported
import com.draravex.gestor.core.money
import com.draravex.gestor.core.parseBackendInstant
import com.draravex.gestor.core.toggleFullscreen
import com.draravex.gestor.data.OrderItemResponse
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.EditorialCard
import com.draravex.gestor.ui.components.ElapsedBadge
import com.draravex.gestor.ui.components.EmptyState
import com.draravex.gestor.ui.components.ErrorBanner
import com.draravex.gestor.ui.components.Kicker
import com.draravex.gestor.ui.components.KpiCard
import com.draravex.gestor.ui.components.MoneyText
import com.draravex.gestor.ui.components.StatusPill
import com.draravex.gestor.ui.components.statusPillColors
import com.draravex.gestor.ui.theme.GestorColors
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.datetime.Instant

/**
 * Margin in dp, converted to pixels later, added on each side of the outermost table centres when
 * fit() sizes the view.
 */
private const val FIT_PAD = 180f
/**
 * Logical floor size in dp at zoom 1; stored positions are percentages of LOGICAL_W and LOGICAL_H,
 * so 50 across is 500 dp from the left edge.
 */
private const val LOGICAL_H = 700f
private const val LOGICAL_W = 1000f
// Zoom limitado a 0.2..1: o ajuste (fit) nunca passa de 100%.
private const val MIN_ZOOM = 0.2f
private const val MAX_ZOOM = 1f

// Status de item ainda não pronto na cozinha.
val PENDING_ITEM = setOf("PENDING", "SENT", "PREPARING")

/**
 * Base node height in dp at zoom 1; RECT nodes are 1.5 times as wide, and TableNode multiplies
 * both sides by the zoom.
 */
private val NODE_H = 64f

/** Tela de mesas: alterna entre a GRADE de mesas e a planta do SALÃO. */
@Composable
fun TablesScreen(
    viewModel: TablesViewModel,
    onNewOrderForTable: (RestaurantTable) -> Unit,
    onAddItemsToOrder: (RestaurantTable, OrderResponse) -> Unit,
) {
    // Kept as a State, not just the value, so the layout helpers read the current list when a
    // toolbar button is tapped rather than a list captured by an earlier composition.
    val tablesState = viewModel.tables.collectAsState()
    val tables by tablesState
    val ordersByTable by viewModel.ordersByTable.collectAsState()
    val oldestPendingByTable by viewModel.oldestPendingByTable.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    // Kept as a State for the same reason: toggleTableSelection reads the selection at tap time.
    val selectedState = viewModel.selected.collectAsState()
    val selected by selectedState
    // Ticking clock from the view model; every elapsed-time label and timer pill below is computed
    // against it.
    val now by viewModel.now.collectAsState()
    // Alterna GRADE (mesas/contas) ↔ SALÃO (planta).
    var view by remember { mutableStateOf(FloorView.GRID) }

    // ── Modo Editar da planta: "Salvar" persiste o layout; "Cancelar" reverte ao snapshot.
    val editModeState = remember { mutableStateOf(false) }
    // The raw MutableState objects are passed to the layout helpers, which write them; the
    // delegated values are only for reading during composition.
    val editMode by editModeState
    val layoutSelectedIdState = remember { mutableStateOf<String?>(null) }
    var layoutSelectedId by layoutSelectedIdState
    // Posições das mesas na planta (alteradas no modo Editar).
    val positions = remember { mutableStateMapOf<String, Offset>() }
    // Formatos alterados no modo Editar, ainda não salvos.
    val stagedShape = remember { mutableStateMapOf<String, String>() }
    // Snapshot do layout ao entrar no modo Editar.
    val baselinePos = remember { mutableStateOf<Map<String, Offset>>(emptyMap()) }
    // Shapes as of entering edit mode (tables without a shape are left out).
    val baselineShape = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Ressincroniza posições a partir dos dados ao vivo enquanto NÃO edita.
    LaunchedEffect(tables, editMode) {
        // While editing, drags live only in positions, so a table refresh must not overwrite them;
        // when editMode goes back to false this effect reruns and reloads positions from the table
        // data.
        if (editMode) return@LaunchedEffect
        tables.forEachIndexed { i, t ->
            val (ax, ay) = autoPos(i)
            // Stored posX/posY win; a table without them falls back to its slot in the automatic
            // grid, e.g. the eighth table (index 7) gets (48, 42).
            positions[t.id] = Offset((t.posX ?: ax).toFloat(), (t.posY ?: ay).toFloat())
        }
        // Drops entries for ids no longer in the list, so positions of removed tables do not
        // linger.
        positions.keys.retainAll(tables.map { it.id }.toSet())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = view == FloorView.GRID,
                onClick = { view = FloorView.GRID },
                // Em modo Editar a aba Grade fica inativa.
                enabled = !editMode,
                label = { Text("Grade") },
            )
            // Unlike the Grade chip this one stays enabled in edit mode, so once editing starts
            // the view cannot switch back to the grid.
            FilterChip(
                selected = view == FloorView.SALAO,
                onClick = { view = FloorView.SALAO },
                label = { Text("Salão") },
            )
        }

        if (view == FloorView.GRID) {
            // KPIs: livres/ocupadas das MESAS + contas abertas.
            val ocupadas = tables.count { it.status == "OCCUPIED" }
            val livres = tables.count { it.status == "FREE" }
            // Os três cards com o mesmo tamanho: pesos iguais e altura pela maior (IntrinsicSize.Min).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                KpiCard("Livres", livres.toString(), Modifier.weight(1f).fillMaxHeight())
                KpiCard("Ocupadas", ocupadas.toString(), Modifier.weight(1f).fillMaxHeight(), accent = ocupadas > 0)
                // Counts the entries of ordersByTable, which holds at most one order per table id.
                KpiCard("Contas abertas", ordersByTable.size.toString(), Modifier.weight(1f).fillMaxHeight())
            }
        }

        // Shown above whichever branch follows, including the populated grid and floor views.
        error?.let { ErrorBanner(message = it) }

        when {
            // Loading is checked first, so a reload replaces even a populated grid or floor with
            // the spinner.
            loading -> {
                Column(
                    Modifier.fillMaxWidth().padding(40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                }
            }
            // Checked before the view choice, so neither the grid nor the floor, with its Editar
            // button, renders without tables.
            tables.isEmpty() -> {
                EmptyState("Sem mesas", "Cadastre as mesas do salão no backoffice para vê-las aqui.")
            }
            view == FloorView.GRID -> {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 148.dp),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys cells by id so they keep their identity when the list is reordered or
                    // refreshed.
                    items(tables, key = { it.id }) { table ->
                        TableCell(
                            table = table,
                            order = ordersByTable[table.id],
                            // Pending times are keyed by table number.
                            oldestPending = oldestPendingByTable[table.number],
                            now = now,
                            selected = selected?.id == table.id,
                            onClick = { viewModel.select(table) },
                        )
                    }
                }
            }
            else -> {
                // SALÃO: planta com o seletor de forma abaixo no modo Editar.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The shape shown is the staged pick only in edit mode; otherwise the table's
                    // own shape.
                    // Em modo Editar o toque seleciona a mesa do layout; fora dele, a mesa da conta.
                    FloorCanvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .heightIn(min = 480.dp),
                        tables = tables,
                        orders = ordersByTable,
                        positions = positions,
                        shapeOf = { t -> shapeForTable(stagedShape, editModeState, baselineShape, t) },
                        now = now,
                        editMode = editMode,
                        highlightId = if (editMode) layoutSelectedId else selected?.id,
                        onOpenTable = { t -> toggleTableSelection(viewModel, selectedState, t) },
                        onSelectForLayout = { layoutSelectedId = it.id },
                        onEnterEdit = {
                            startLayoutEdit(positions, stagedShape, viewModel, tablesState, baselinePos, baselineShape, layoutSelectedIdState, editModeState)
                        },
                        onCancelEdit = { cancelLayoutEdit(positions, stagedShape, baselinePos, layoutSelectedIdState, editModeState) },
                        // Salva só as mesas cuja posição ou forma mudou.
                        onSaveEdit = {
                            saveLayoutEdit(viewModel, stagedShape, tablesState, positions, baselinePos, baselineShape, layoutSelectedIdState, editModeState)
                        },
                    )
                    // The shape picker appears only after a table has been tapped or dragged in
                    // edit mode; it shows the staged pick, else the shape captured at edit start,
                    // and a pick stays staged until Salvar.
                    if (editMode) {
                        val layoutTable = tables.find { it.id == layoutSelectedId }
                        if (layoutTable != null) {
                            ShapeSelector(
                                current = stagedShape[layoutTable.id] ?: baselineShape.value[layoutTable.id],
                                onPick = { stagedShape[layoutTable.id] = it },
                            )
                        }
                    }
                }
            }
        }
    }

    // The bill dialog is suppressed while editing the floor plan; entering edit mode also clears the
    // selection.
    selected?.let { table ->
        if (view == FloorView.SALAO && editMode) return@let
        // Each navigation callback clears the selection first, so the dialog is gone before the
        // caller switches screens.
        TableBillDialog(
            table = table,
            order = ordersByTable[table.id],
            viewModel = viewModel,
            now = now,
            onNewOrderForTable = { t ->
                viewModel.select(null)
                onNewOrderForTable(t)
            },
            onAddItemsToOrder = { t, o ->
                viewModel.select(null)
                onAddItemsToOrder(t, o)
            },
            onClose = { viewModel.select(null) },
        )
    }
}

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
    shapeOf: (RestaurantTable) -> String?,
    now: Instant,
    editMode: Boolean,
    highlightId: String?,
    onOpenTable: (RestaurantTable) -> Unit,
    onSelectForLayout: (RestaurantTable) -> Unit,
    onEnterEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onSaveEdit: () -> Unit,
) {
    // Floor size, fit margin, dot spacing and dot radius are converted once to pixels for this
    // density; all pan, zoom and position maths below works in pixels.
    val density = LocalDensity.current
    val widthPx = with(density) { LOGICAL_W.dp.toPx() }
    val heightPx = with(density) { LOGICAL_H.dp.toPx() }
    val padPx = with(density) { FIT_PAD.dp.toPx() }
    val gridPx = with(density) { 26.dp.toPx() }
    val dotR = with(density) { 1.2.dp.toPx() }

    // Screen translation of the floor's origin; a logical point p is drawn at p * zoom + pan.
    var panX by remember { mutableStateOf(0f) }
    var panY by remember { mutableStateOf(0f) }
    var zoom by remember { mutableStateOf(1f) }
    // Measured canvas size; it stays zero until the first layout, which is why fit() and the
    // initial-fit effect check it.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Local flag only; the window change itself is delegated to toggleFullscreen.
    var fullscreen by remember { mutableStateOf(false) }
    // O ajuste inicial deve acontecer depois de o canvas obter tamanho real;
    // marca se esse ajuste já foi feito, para não o refazer a cada recomposição.
    var fitted by remember { mutableStateOf(false) }

    // Muda o zoom mantendo fixo o ponto (ax, ay) da vista.
    fun zoomAt(nz: Float, ax: Float, ay: Float) {
        // Clamps to 0.2..1, then shifts the pan so the logical point under (ax, ay) stays put.
        // Example: zoom 1, panX 0, anchor 500, target 0.5 gives panX 500 - 500 * 0.5 = 250, and
        // the point that was at 500 is drawn at 500 * 0.5 + 250 = 500 again.
        val z = nz.coerceIn(MIN_ZOOM, MAX_ZOOM)
        panX = ax - (ax - panX) * (z / zoom)
        panY = ay - (ay - panY) * (z / zoom)
        // zoom is written last because both pan lines divide by the old zoom.
        zoom = z
    }

    // Posição da mesa em px da planta (sem zoom nem pan).
    fun logicalOf(table: RestaurantTable, index: Int): Offset {
        // Reads the percentage pair from positions once TablesScreen has filled it; before that
        // the stored or automatic position is used directly, the same fallback as the live resync.
        val lp = positions[table.id] ?: Offset(
            table.posX?.toFloat() ?: autoPos(index).first,
            table.posY?.toFloat() ?: autoPos(index).second,
        )
        // Percent to pixels, e.g. x 48 on a floor where widthPx is 2000 gives 960 px.
        return Offset(widthPx * lp.x / 100f, heightPx * lp.y / 100f)
    }

    fun fit() {
        val vw = viewport.width
        val vh = viewport.height
        // Nothing to fit before the viewport has been measured or while there are no tables; with
        // no tables the infinite starting bounds would never be replaced.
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
        // Bounding box of table centres plus the pad on every side. Example at density 1: centres
        // spanning x 100..600 and y 100..400 give 860 by 660.
        val cw = (maxX - minX) + padPx * 2f
        val ch = (maxY - minY) + padPx * 2f
        // Smaller of the two fit ratios, each floored at MIN_ZOOM, and capped at MAX_ZOOM; with an
        // 800 by 600 viewport the example gives min(0.93, 0.91, 1) = 0.91.
        val z = minOf((vw / cw).coerceAtLeast(MIN_ZOOM), (vh / ch).coerceAtLeast(MIN_ZOOM), MAX_ZOOM)
        zoom = z
        // Centres the box: the midpoint 350 times 0.91 is about 318, so panX is 400 - 318 = 82,
        // and panY is 300 - 250 * 0.91 = 73.
        panX = vw / 2f - ((minX + maxX) / 2f) * z
        panY = vh / 2f - ((minY + maxY) / 2f) * z
    }

    // Ajuste inicial quando a vista fica pronta (tamanho conhecido + mesas
    // carregadas), uma vez por montagem.
    LaunchedEffect(viewport, tables.size) {
        // Runs when the viewport size or table count changes but fits only once; later resizes
        // leave the user's pan and zoom alone, and Centralizar calls fit() again on demand.
        if (!fitted && viewport.width > 0 && viewport.height > 0 && tables.isNotEmpty()) {
            fit()
            fitted = true
        }
    }

    val gridColor = GestorColors.ink300.copy(alpha = 0.35f)

    EditorialCard(modifier = modifier) {
        // clipToBounds keeps panned nodes and dots inside the card; onSizeChanged feeds viewport,
        // which fit() and the toolbar's centre zoom rely on.
        Box(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged { viewport = it }
                .drawBehind {
                    // Dot spacing follows zoom; once dots would be under 4 px apart the grid is
                    // skipped rather than drawn as a near-solid field.
                    val step = zoom * gridPx
                    if (step >= 4f) {
                        // Starting at pan modulo step makes the dots move with the floor. Kotlin's
                        // % keeps the dividend's sign, so panX -30 with step 26 gives -4,
                        // corrected to 22.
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
                    // Drags that reach the background shift panX and panY by the raw pixel delta,
                    // independent of zoom.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        panX += dragAmount.x
                        panY += dragAmount.y
                    }
                }
                // Zoom: ctrl+scroll em rato (desktop) ou pinça multi-dedo (móvel).
                .pointerInput(Unit) {
                    // Reads every pointer event in a loop and handles two cases: a scroll with
                    // ctrl held or a pressed pointer, and any event with two or more pressed
                    // pointers.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Scroll) {
                                val ev = event.changes.first()
                                if (ev.pressed || event.keyboardModifiers.isCtrlPressed) {
                                    val dy = ev.scrollDelta.y
                                    // Each scroll step changes zoom by 0.15 around the cursor:
                                    // positive dy zooms out, e.g. 1.0 to 0.85; zoomAt still clamps
                                    // the result.
                                    zoomAt(zoom + (if (dy > 0f) -0.15f else 0.15f), ev.position.x, ev.position.y)
                                    // Consumed only when it zoomed; a plain scroll is left
                                    // unconsumed.
                                    ev.consume()
                                }
                            } else if (event.changes.count { it.pressed } >= 2) {
                                val zoomChange = event.calculateZoom()
                                // A ratio of exactly 1 means the fingers neither spread nor
                                // pinched, so the pan is left as is.
                                if (zoomChange != 1f) {
                                    val c = event.calculateCentroid()
                                    zoomAt(zoom * zoomChange, c.x, c.y)
                                }
                                // Every change of a multi-finger event is consumed, whether or not
                                // the zoom changed.
                                event.changes.forEach { it.consume() }
                            }
                        }
                    }
                }
        ) {
            // Tables are walked by index so autoPos gets the same index used by TablesScreen's
            // resync and by startLayoutEdit.
            tables.forEachIndexed { index, table ->
                val logical = logicalOf(table, index)
                // Screen position of the node centre: floor pixels scaled by zoom, then translated
                // by pan.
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
                        table.posX?.toFloat() ?: autoPos(index).first,
                        table.posY?.toFloat() ?: autoPos(index).second,
                    )
                    // Drag deltas arrive in screen pixels; dividing by zoom gives floor pixels and
                    // then by the floor size gives percentage points. Example: 50 px at zoom 0.5
                    // on a 1000 px wide floor moves x by 10.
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
                    // Toolbar buttons zoom by 0.1 around the viewport centre, e.g. 85% to 75%,
                    // still clamped by zoomAt.
                    zoomAt(zoom - 0.1f, viewport.width / 2f, viewport.height / 2f)
                },
                { zoomAt(zoom + 0.1f, viewport.width / 2f, viewport.height / 2f) },
                { fit() },
                onEnterEdit,
                onCancelEdit,
                onSaveEdit,
            ) {
                // Flips the local flag first and passes the new value, so the button label and the
                // window state stay paired.
                fullscreen = !fullscreen; toggleFullscreen(fullscreen)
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
                // The hint follows editMode, matching what a drag does in each mode.
                Text(
                    text = if (editMode) "Edição · arraste as mesas livremente"
                           else "Arraste o mapa para mover · ctrl+scroll ou pinça para zoom",
                    style = MaterialTheme.typography.labelSmall,
                    color = GestorColors.ink400,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
    }
}

/** Chip com o tempo decorrido desde a abertura (openedAt). Cores pelo nível
 *  de espera. */
@Composable
private fun TableTimerPill(openedAt: String?, now: Instant, modifier: Modifier = Modifier) {
    // parseBackendInstant may yield null, as clockLabel accepts Instant?, in which case the pill
    // reads 0:00.
    val t = parseBackendInstant(openedAt)
    // Same 45 and 90 arguments as the seated timer in TableCell, so a floor node and its grid card
    // take the same colour band.
    val sev = elapsedSeverity(t, now, 45, 90)
    val (bg, fg) = when (sev) {
        ElapsedSeverity.DANGER -> GestorColors.dangerSoft to GestorColors.danger
        ElapsedSeverity.WARN -> GestorColors.warnSoft to GestorColors.warn
        ElapsedSeverity.OK -> GestorColors.oliveSoft to GestorColors.olive
    }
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
    // w and h are in dp while x and y are pixels, so only the half sizes need converting; x 300
    // and w 64 at density 2 put the left edge at 300 - 64 = 236.
    val px = with(d) { w.dp.toPx() / 2f }
    val py = with(d) { h.dp.toPx() / 2f }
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
    // FlowRow wraps the pills onto extra lines when the canvas is narrow instead of clipping them.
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
                // Zoom as a whole percentage, e.g. 0.85 becomes 85%; the fixed 44 dp width keeps
                // the minus and plus buttons from shifting as digits change.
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
        // Centralizar reruns fit() and is offered in both modes.
        FloorPillButton("Centralizar", onFit)
        // Editar is replaced by Cancelar and Salvar while editing, so only one of the two flows is
        // reachable at a time.
        if (editMode) {
            FloorPillButton("Cancelar", onCancelEdit)
            FloorPillButton("Salvar", onSaveEdit)
        } else {
            FloorPillButton("Editar", onEnterEdit)
        }
        // The fullscreen pill exists only where the platform flag allows it; its label names the
        // action the next tap performs.
        if (fullscreenSupported) {
            FloorPillButton(if (fullscreen) "Sair" else "Tela cheia", onToggleFull)
        }
    }
}

/**
 * Pill-shaped text button for the toolbar; the click area is the padded text inside the surface.
 */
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

/**
 * minWidth sets a fixed width, so the symbol is centred in a clickable area of exactly that many
 * dp.
 */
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

/**
 * Row of three shape chips; onPick receives the code ROUND, SQUARE or RECT, not the label shown.
 */
@Composable
private fun ShapeSelector(
    current: String?,
    onPick: (String) -> Unit,
) {
    EditorialCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Kicker("Forma")
            // A null current shape highlights Quadrada, consistent with TableNode, which draws
            // anything other than ROUND and RECT as a rounded square.
            listOf(
                "ROUND" to "Redonda",
                "SQUARE" to "Quadrada",
                "RECT" to "Retangular",
            ).forEach { (value, label) ->
                FilterChip(
                    selected = (current ?: "SQUARE") == value,
                    onClick = { onPick(value) },
                    label = { Text(label) },
                )
            }
        }
    }
}

/**
 * Dialog around TablePanel for the selected table; dismissing it by tapping outside calls onClose.
 */
@Composable
private fun TableBillDialog(
    table: RestaurantTable,
    order: OrderResponse?,
    viewModel: TablesViewModel,
    now: Instant,
    onNewOrderForTable: (RestaurantTable) -> Unit,
    onAddItemsToOrder: (RestaurantTable, OrderResponse) -> Unit,
    onClose: () -> Unit,
) {
    // Platform default width is turned off so the 440 dp widthIn cap decides the width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = 560.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp,
        ) {
            // The panel's "Fechar" clears the selection, as onClose does, so a tap outside and the
            // in-dialog close behave the same.
            TablePanel(
                table = table,
                order = order,
                viewModel = viewModel,
                now = now,
                onNewOrderForTable = onNewOrderForTable,
                onAddItemsToOrder = onAddItemsToOrder,
            )
        }
    }
}

// One table card in the tables grid, with its number, capacity, status and elapsed timers.
@Composable
private fun TableCell(table: RestaurantTable, order: OrderResponse?, oldestPending: Instant?, now: Instant, selected: Boolean, onClick: () -> Unit) {
    // Height is fixed at 180 dp so cells line up in the adaptive grid whatever they show; the
    // selected table gets the primary container colour.
    EditorialCard(
        modifier = Modifier.height(180.dp).clickable(onClick = onClick),
        container = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(table.number, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.weight(1f))
                // Capacity shows as a number followed by p and is omitted when unknown.
                table.capacity?.let {
                    Text("${it}p", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            StatusPill(table.status)
            // With an open order the card shows the seated timer, the kitchen timer when something
            // is pending, and the total; without one it falls back to area name, then table name,
            // then a dash.
            if (order != null) {
                val sittingSince = parseBackendInstant(order.openedAt)
                LabeledTimer("Sentados", elapsedLabel(sittingSince, now), elapsedSeverity(sittingSince, now, 45, 90))
                // The kitchen timer uses elapsedSeverity's default limits, unlike the seated
                // timer's 45 and 90.
                oldestPending?.let { pending ->
                    LabeledTimer("Cozinha", elapsedLabel(pending, now), elapsedSeverity(pending, now))
                }
                MoneyText(money(order.total), fontSize = 13, emphasized = true)
            } else {
                Text(
                    table.areaName ?: table.name ?: "-",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** A kicker label next to an elapsed-time badge. */
@Composable
private fun LabeledTimer(label: String, value: String, severity: ElapsedSeverity) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the free width so the badges line up on the right edge.
        Kicker(label, Modifier.weight(1f))
        ElapsedBadge(value, severity, fontSize = 12)
    }
}

// One bill item row: quantity controls, name, modifiers, status and price.
@Composable
private fun BillLine(
    item: OrderItemResponse,
    enabled: Boolean,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onCancelSent: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Quantity can be edited only while the item is PENDING; any other status shows the
        // quantity with horizontal padding in place of the buttons.
        if (item.status == "PENDING") {
            TextButton(onClick = onDecrease, enabled = enabled) { Text("-") }
            Text("${item.quantity}x", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onIncrease, enabled = enabled) { Text("+") }
        } else {
            Text("${item.quantity}x", modifier = Modifier.padding(horizontal = 10.dp), style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.weight(1f)) {
            Text(item.menuItemName ?: "Item", style = MaterialTheme.typography.bodyLarge,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (item.modifiers.isNotEmpty()) {
                // Modifier entries without a name are skipped rather than printed as null.
                val extras = item.modifiers.mapNotNull { it.modifierName }.joinToString(", ")
                Text(extras, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        item.status?.let { StatusPill(it) }
        MoneyText(money(item.totalPrice), fontSize = 13)
        // Cancelar appears for items past PENDING but not SERVED, e.g. SENT or PREPARING; a null
        // status shows no button.
        if (item.status != null && item.status != "PENDING" && item.status != "SERVED") {
            TextButton(onClick = onCancelSent, enabled = enabled) { Text("Cancelar") }
        }
    }
}

/**
 * Reads the state at call time, which is how the layout helpers below see the latest list when a
 * button fires.
 */
private fun tablesOf(tables: State<List<RestaurantTable>>): List<RestaurantTable> = tables.value

internal fun ordersOf(orders: State<Map<String, OrderResponse>>): Map<String, OrderResponse> = orders.value

internal fun oldestPendingOf(oldestPending: State<Map<String, Instant>>): Map<String, Instant> = oldestPending.value

internal fun selectedOf(selected: State<RestaurantTable?>): RestaurantTable? = selected.value

internal fun nowOf(now: State<Instant>): Instant = now.value

private fun isEditModeOf(editMode: MutableState<Boolean>): Boolean = editMode.value

/**
 * Writing edit mode recomposes TablesScreen and restarts its resync effect, which is keyed on
 * editMode.
 */
private fun setEditMode(editMode: MutableState<Boolean>, value: Boolean) {
    editMode.value = value
}

private fun setLayoutSelectedId(layoutSelectedId: MutableState<String?>, id: String?) {
    layoutSelectedId.value = id
}

private fun baselinePosOf(baselinePos: MutableState<Map<String, Offset>>): Map<String, Offset> = baselinePos.value

private fun setBaselinePos(
    baselinePos: MutableState<Map<String, Offset>>,
    map: Map<String, Offset>,
) {
    baselinePos.value = map
}

private fun baselineShapeOf(baselineShape: MutableState<Map<String, String>>): Map<String, String> = baselineShape.value

private fun setBaselineShape(
    baselineShape: MutableState<Map<String, String>>,
    map: Map<String, String>,
) {
    baselineShape.value = map
}

/** Enters layout editing: snapshots current positions and shapes so the edit can be cancelled. */
private fun startLayoutEdit(
    positions: SnapshotStateMap<String, Offset>,
    stagedShape: SnapshotStateMap<String, String>,
    viewModel: TablesViewModel,
    tablesState: State<List<RestaurantTable>>,
    baselinePosState: MutableState<Map<String, Offset>>,
    baselineShapeState: MutableState<Map<String, String>>,
    layoutSelectedIdState: MutableState<String?>,
    editModeState: MutableState<Boolean>,
) {
    // Rebuilds positions from the table data with the same automatic fallback as the resync, so
    // the baseline matches what the floor shows.
    positions.clear()
    tablesOf(tablesState).forEachIndexed { i, t ->
        val auto = autoPos(i)
        positions[t.id] = Offset(t.posX?.toFloat() ?: auto.first, t.posY?.toFloat() ?: auto.second)
    }
    // toMap copies the current entries, so later drags written into positions leave the baseline
    // untouched.
    setBaselinePos(baselinePosState, positions.toMap())
    setBaselineShape(baselineShapeState, tablesOf(tablesState).mapNotNull { t -> t.shape?.let { t.id to it } }.toMap())
    // Staged picks left from an earlier session are dropped.
    stagedShape.clear()
    setLayoutSelectedId(layoutSelectedIdState, null)
    // Clearing the view-model selection closes the bill dialog, and the layout highlight starts
    // empty.
    viewModel.select(null)
    // Set last, after both snapshots exist, because flipping it recomposes with shape lookups and
    // the edit toolbar that read them.
    setEditMode(editModeState, true)
}

/** Leaves layout editing and restores the positions captured when editing started. */
private fun cancelLayoutEdit(
    positions: SnapshotStateMap<String, Offset>,
    stagedShape: SnapshotStateMap<String, String>,
    baselinePosState: MutableState<Map<String, Offset>>,
    layoutSelectedIdState: MutableState<String?>,
    editModeState: MutableState<Boolean>,
) {
    positions.clear()
    // Puts back the snapshot from startLayoutEdit, dropping every drag since; staged shapes are
    // cleared too, so shapes come from the table data once edit mode ends.
    positions.putAll(baselinePosOf(baselinePosState))
    stagedShape.clear()
    setLayoutSelectedId(layoutSelectedIdState, null)
    // Turning edit mode off also restarts the resync effect in TablesScreen, which reloads
    // positions from the current table data.
    setEditMode(editModeState, false)
}

/** Saves only the tables whose position or shape differs from the baseline. */
private fun saveLayoutEdit(
    viewModel: TablesViewModel,
    stagedShape: SnapshotStateMap<String, String>,
    tablesState: State<List<RestaurantTable>>,
    positions: SnapshotStateMap<String, Offset>,
    baselinePosState: MutableState<Map<String, Offset>>,
    baselineShapeState: MutableState<Map<String, String>>,
    layoutSelectedIdState: MutableState<String?>,
    editModeState: MutableState<Boolean>,
) {
    // Walks the tables and builds one LayoutChange per table whose position or effective shape
    // differs; tables with no entry in positions are skipped.
    val changes = tablesOf(tablesState).mapNotNull { t ->
        val p = positions[t.id] ?: return@mapNotNull null
        val base = baselinePosOf(baselinePosState)[t.id]
        val effShape = stagedShape[t.id] ?: baselineShapeOf(baselineShapeState)[t.id]
        // Positions compare exactly, so any drag counts; a table missing from the baseline always
        // counts as moved.
        val posChanged = base == null || p.x != base.x || p.y != base.y
        // Only a staged pick that differs from the baseline counts: re-picking the original shape
        // yields no change, while picking SQUARE for a table with no stored shape compares null
        // with SQUARE and is sent.
        val shapeChanged = effShape != baselineShapeOf(baselineShapeState)[t.id]
        // The change carries the current percentages and the effective shape, which is null only
        // when there is neither a pick nor a stored shape.
        if (!posChanged && !shapeChanged) null else LayoutChange(t.id, p.x.toDouble(), p.y.toDouble(), effShape)
    }
    // The list is passed even when empty; the local edit state is reset as soon as the call
    // returns.
    viewModel.saveLayout(changes)
    stagedShape.clear()
    setLayoutSelectedId(layoutSelectedIdState, null)
    setEditMode(editModeState, false)
}

/**
 * In edit mode the node shows the staged pick, else the baseline; outside it, the shape from the
 * table data, so an unsaved pick stops showing once editing ends.
 */
private fun shapeForTable(
    stagedShape: SnapshotStateMap<String, String>,
    editModeState: MutableState<Boolean>,
    baselineShapeState: MutableState<Map<String, String>>,
    t: RestaurantTable,
): String? = if (isEditModeOf(editModeState)) {
    stagedShape[t.id] ?: baselineShapeOf(baselineShapeState)[t.id]
} else {
    t.shape
}

/**
 * Tapping the selected table again deselects it, which closes the bill dialog; tapping any other
 * table selects that one instead.
 */
private fun toggleTableSelection(
    viewModel: TablesViewModel,
    selectedState: State<RestaurantTable?>,
    table: RestaurantTable,
) {
    val current = selectedOf(selectedState)
    viewModel.select(if (current?.id == table.id) null else table)
}

/**
 * Fallback slot in percent for a table with no stored position: five per row, columns 19 points
 * apart from 10, rows 26 points apart from 16. Index 7 is column 2, row 1, giving (48, 42).
 */
private fun autoPos(index: Int): Pair<Float, Float> {
    val col = index % 5
    val row = index / 5
    return col * 19f + 10f to row * 26f + 16f
}

/**
 * Whole-currency label for the small floor nodes; kotlin.math.round rounds ties to even, so 12.5
 * gives R$ 12 and 37.6 gives R$ 38, and a null value gives an empty string.
 */
private fun moneyCompact(value: Double?): String = if (value == null) "" else "R$ ${round(value).toLong()}"

private fun clockLabel(opened: Instant?, now: Instant): String {
    if (opened == null) return "0:00"
    // An opening time after now clamps to zero rather than showing a negative clock.
    val total = (now - opened).inWholeSeconds.coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    fun Long.p() = toString().padStart(2, '0')
    // Hours appear only once reached: 3725 s gives 1:02:05 and 125 s gives 2:05; minutes stay
    // unpadded when there are no hours.
    return if (h > 0) "$h:${m.p()}:${s.p()}" else "$m:${s.p()}"
}

/**
 * Draws one floor-plan table centred on its screen point, sized and lettered in proportion to
 * zoom, and routes input by mode: in edit mode a tap or drag start selects the table for layout
 * and drags report deltas, otherwise a tap opens it.
 */
@Composable private fun TableNode(
    table: RestaurantTable, order: OrderResponse?,
    screenX: Float, screenY: Float, zoom: Float,
    shapeName: String?, editMode: Boolean, highlighted: Boolean,
    now: Instant, onOpen: () -> Unit, onSelectForLayout: () -> Unit, onDrag: (Offset) -> Unit,
) {
    val (bg, fg) = statusPillColors(table.status)
    // Only ROUND changes the outline and only RECT the width; any other value, including null or
    // SQUARE, draws a 64 by 64 dp rounded square at zoom 1.
    val shape: Shape = if (shapeName == "ROUND") CircleShape else RoundedCornerShape(12.dp)
    val isRect = shapeName == "RECT"
    // Example: a RECT at zoom 0.5 is 48 by 32 dp.
    val w = (if (isRect) NODE_H * 1.5f else NODE_H) * zoom
    val h = NODE_H * zoom
    // The highlight swaps the status foreground for the primary colour and thickens the border
    // from 1.5 to 2 dp.
    val border = if (highlighted) MaterialTheme.colorScheme.primary else fg

    // Keyed by table id so the detectors restart if this slot is reused for another table.
    val dragMod = if (editMode)
        Modifier.pointerInput(table.id) { detectTapGestures(onTap = { onSelectForLayout() }) }
            .pointerInput(table.id) {
                // Each drag change is consumed before its delta is forwarded to FloorCanvas, which
                // turns it into a percentage move.
                detectDragGestures(
                    onDragStart = { onSelectForLayout() },
                    onDrag = { ch, d -> ch.consume(); onDrag(d) },
                )
            }
    else Modifier.pointerInput(table.id) { detectTapGestures(onTap = { onOpen() }) }

    Box(
        Modifier.offset {
            // screenX/screenY mark the node's centre
            tableNodeOffset(screenX, w, screenY, h, this)
        }.size(w.dp, h.dp)
    ) {
        Box(
            Modifier.matchParentSize().clip(shape).background(bg)
                .border(if (highlighted) 2.dp else 1.5.dp, border, shape)
                .then(dragMod),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Text scales with zoom, e.g. 17 sp at zoom 1 becomes 8.5 sp at zoom 0.5.
                Text(table.number, color = fg, fontSize = (17f * zoom).sp,
                    fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // With an open order the subtitle is its compact total, else the capacity; a null
                // total gives an empty string, which hides the subtitle without falling back to
                // capacity.
                val sub = order?.let { moneyCompact(it.total) }
                    ?: table.capacity?.let { "${it}p" } ?: ""
                if (sub.isNotEmpty())
                    Text(sub, color = fg.copy(alpha = 0.85f), fontSize = (10f * zoom).sp,
                        fontFamily = if (order != null) FontFamily.Monospace else FontFamily.Default, maxLines = 1)
            }
        }
        // tempo no topo
        if (order != null && zoom >= 0.5f)
            // Drawn only for tables with an open order at zoom 0.5 or more, sitting 13 dp above
            // the node's top edge.
            TableTimerPill(order.openedAt, now, Modifier.align(Alignment.TopCenter).offset(y = (-13).dp))
    }
}

// Panel for a selected table: header with its status menu, the open order's bill with its
// items, and the order actions.
@Composable
internal fun TablePanel(
    table: RestaurantTable,
    order: OrderResponse?,
    viewModel: TablesViewModel,
    now: Instant,
    onNewOrderForTable: (RestaurantTable) -> Unit,
    onAddItemsToOrder: (RestaurantTable, OrderResponse) -> Unit,
    showClose: Boolean = true,
) {
    // The bill, its loading flag and its error come from the view model, not from the order
    // parameter; the order only decides which branch renders.
    val bill by viewModel.bill.collectAsState()
    val billLoading by viewModel.billLoading.collectAsState()
    val billError by viewModel.billError.collectAsState()
    var statusMenu by remember { mutableStateOf(false) }
    EditorialCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mesa ${table.number}", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.padding(4.dp))
                StatusPill(table.status)
                Spacer(Modifier.weight(1f))
                Box {
                    TextButton(onClick = { statusMenu = true }) { Text("Status") }
                    DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                        // Status entries are listed only while the table has no open order.
                        if (order == null) {
                            DropdownMenuItem(text = { Text("Reservar") }, onClick = {
                                statusMenu = false
                                viewModel.changeTableStatus(table, "RESERVED")
                            })
                            DropdownMenuItem(text = { Text("Disponibilizar") }, onClick = {
                                statusMenu = false
                                viewModel.changeTableStatus(table, "FREE")
                            })
                            DropdownMenuItem(text = { Text("Indisponibilizar") }, onClick = {
                                statusMenu = false
                                viewModel.changeTableStatus(table, "DISABLED")
                            })
                        }
                    }
                }
                // Hidden when showClose is false.
                if (showClose) TextButton(onClick = { viewModel.select(null) }) { Text("Fechar") }
            }
            billError?.let { ErrorBanner(it) }

            val open = order
            // Only a FREE table without an order can start one; a RESERVED or DISABLED table gets
            // the hint to change its status first.
            if (open == null && table.status == "FREE") {
                FilledTonalButton(onClick = { onNewOrderForTable(table) }) { Text("Novo pedido") }
            } else if (open == null) {
                Text(
                    "Sem conta aberta nesta mesa. Use \"Status\" para liberar ou reservar.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(
                    "Pedido #${open.orderNumber} - aberto há ${elapsedLabel(parseBackendInstant(open.openedAt), now)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The spinner shows only on the first load; during later reloads the previous bill
                // stays on screen with its lines disabled.
                if (billLoading && bill == null) CircularProgressIndicator(Modifier.padding(8.dp))
                val b = bill
                if (b != null) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .25f))
                    // Cancelled items are hidden; quantity changes pass the whole bill and a delta
                    // of plus or minus one.
                    b.items.filter { it.status != "CANCELLED" }.forEach { item ->
                        BillLine(
                            item = item,
                            enabled = !billLoading,
                            onIncrease = { viewModel.changeItemQuantity(b, item, 1) },
                            onDecrease = { viewModel.changeItemQuantity(b, item, -1) },
                            onCancelSent = { viewModel.cancelSentItem(b, item) },
                        )
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .25f))
                    Row {
                        MoneyText("Total ${money(b.total)}", fontSize = 14, emphasized = true)
                        Spacer(Modifier.weight(1f))
                        MoneyText("Restante ${money(b.remainingBalance)}", fontSize = 14)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Passes the order from the table map, not the bill, to the caller.
                        FilledTonalButton(onClick = { onAddItemsToOrder(table, open) }) { Text("Adicionar itens") }
                        // Hidden once the bill status is BILL_REQUESTED, so the request is not
                        // offered twice from this panel.
                        if (b.status != "BILL_REQUESTED") {
                            TextButton(onClick = { viewModel.requestBill(b) }) { Text("Pedir conta") }
                        }
                    }
                    Text(
                        "Pagamento e fechamento seguem no caixa (portal).",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
