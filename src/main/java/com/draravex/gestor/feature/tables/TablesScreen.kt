package com.draravex.gestor.feature.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.EmptyState
import com.draravex.gestor.ui.components.ErrorBanner
import com.draravex.gestor.ui.components.KpiCard

private const val FIT_PAD = 180f
private const val LOGICAL_H = 700f
private const val LOGICAL_W = 1000f
private const val ZMIN = 0.2f

// Visão da tela: GRADE (mesas/contas) ou SALÃO (planta).
private enum class FloorView { GRID, SALAO }

// Status de item ainda não pronto na cozinha.
private val PENDING_ITEM = setOf("PENDING", "SENT", "PREPARING")

private val NODE_H = 64.dp

/** Tela de mesas: alterna entre a GRADE de mesas e a planta do SALÃO. */
@Composable
fun TablesScreen(
    viewModel: TablesViewModel,
    onNewOrderForTable: (RestaurantTable) -> Unit,
    onAddItemsToOrder: (RestaurantTable, OrderResponse) -> Unit,
) {
    val tables by viewModel.tables.collectAsState()
    val ordersByTable by viewModel.ordersByTable.collectAsState()
    val oldestPendingByTable by viewModel.oldestPendingByTable.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val selected by viewModel.selected.collectAsState()
    val now by viewModel.now.collectAsState()
    // Alterna GRADE (mesas/contas) ↔ SALÃO (planta).
    var view by remember { mutableStateOf(FloorView.GRID) }

    // ── Modo Editar da planta: "Salvar" persiste o layout; "Sair" (X) reverte ao snapshot.
    var editMode by remember { mutableStateOf(false) }
    // Null means no table is picked in the layout. It is reset on entering, cancelling and saving.
    var layoutSelectedId by remember { mutableStateOf<String?>(null) }
    // Posições das mesas na planta (alteradas no modo Editar).
    val positions = remember { mutableStateMapOf<String, Offset>() }
    // Formatos alterados no modo Editar, ainda não salvos.
    val pendingShape = remember { mutableStateMapOf<String, String>() }
    // Snapshot do layout ao entrar no modo Editar.
    var layoutRef by remember { mutableStateOf<Map<String, Offset>>(emptyMap()) }
    // Shapes as of entering edit mode. The map is kept after leaving and is still consulted by
    // shapeOf before the table's own shape.
    var tableShapeRef by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Ressincroniza posições a partir dos dados ao vivo enquanto NÃO edita.
    LaunchedEffect(tables, editMode) {
        // While editing, live table updates must not overwrite dragged positions. Leaving edit
        // mode reruns this effect and rebuilds positions from the table data.
        if (editMode) return@LaunchedEffect
        val list = tables
        list.forEachIndexed { i, t ->
            val (ax, ay) = autoPos(i)
            // A stored posX/posY wins. Otherwise autoPos(i) is used, which depends on list order,
            // so reordering the list moves tables that have no stored position.
            positions[t.id] = Offset((t.posX ?: ax).toFloat(), (t.posY ?: ay).toFloat())
        }
        // Positions of tables that are no longer in the list are dropped, so the map only ever
        // holds current ids.
        positions.keys.retainAll(list.map { it.id }.toSet())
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
            // Disabled in edit mode so the floor view cannot be left with unsaved edits. Cancel or
            // Save is the only exit.
            FilterChip(
                selected = view == FloorView.GRID,
                onClick = { view = FloorView.GRID },
                // Em modo Editar a aba Grade fica inativa.
                enabled = !editMode,
                label = { Text("Grade") },
            )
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
                // This counts tables that have an order in ordersByTable, which need not match the
                // number with status OCCUPIED.
                KpiCard("Contas abertas", ordersByTable.size.toString(), Modifier.weight(1f).fillMaxHeight())
            }
        }

        error?.let { ErrorBanner(message = it) }

        when {
            loading -> {
                Column(
                    Modifier.fillMaxWidth().padding(40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                }
            }
            // Loading is checked first, so the empty state only shows once loading ends with no
            // tables, in either view.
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
                    // Keys must be unique per table id; a duplicate id makes the lazy grid throw.
                    items(tables, key = { it.id }) { table ->
                        FloorTableCard(
                            table = table,
                            order = ordersByTable[table.id],
                            oldestPendingAt = oldestPendingByTable[table.id],
                            now = now,
                            disabled = selected?.id == table.id,
                            onClick = { viewModel.select(table) },
                            blink = table.status == "OCCUPIED" && ordersByTable[table.id] != null,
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
                    // This is the same live map, not a copy. The shape shown is the pending pick
                    // only in edit mode; otherwise the snapshot shape, then the table's own shape.
                    val stagedPos = positions
                    // Em modo Editar o toque seleciona a mesa do layout; fora dele, a mesa da conta.
                    FloorCanvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .heightIn(min = 480.dp),
                        tables = tables,
                        orders = ordersByTable,
                        positions = stagedPos,
                        shapeOf = { t -> if (editMode && pendingShape.containsKey(t.id)) pendingShape[t.id]!! else tableShapeRef[t.id] ?: t.shape },
                        now = now,
                        editMode = editMode,
                        selectedId = if (editMode) layoutSelectedId else selected?.id,
                        onSelect = { t -> viewModel.select(if (selected?.id == t.id) null else t) },
                        onLayoutSelect = { layoutSelectedId = it.id },
                        onEnterEdit = {
                            // Congela snapshot (desfazer no X / base do Salvar).
                            layoutRef = positions.mapValues { it.value }
                            tableShapeRef = tables.associate { it.id to it.shape }
                            pendingShape.clear()
                            layoutSelectedId = null
                            editMode = true
                        },
                        onCancelEdit = {
                            editMode = false
                            // Desfazer descarta posições e formas não salvas, restaurando o snapshot.
                            positions.clear()
                            positions.putAll(layoutRef)
                            layoutSelectedId = null
                            pendingShape.clear()
                        },
                        onSaveEdit = {
                            // Salva a planta só quando algo mudou (posição ou forma).
                            val dirty = positions.any { (id, mapPos) -> mapPos != layoutRef[id] } ||
                                pendingShape.isNotEmpty()
                            if (dirty) {
                                // Every current position is sent, not only the moved ones.
                                val posOut = mutableMapOf<String, Offset>()
                                positions.forEach { (id, mapPos) -> posOut[id] = mapPos }
                                // The result starts from the full snapshot so every table gets a
                                // shape, and pending picks override it. For example, snapshot
                                // {A:s1, B:s2} plus pending {B:s3} gives {A:s1, B:s3}.
                                val shapeOut = tableShapeRef.toMutableMap()
                                pendingShape.forEach { (id, sh) -> shapeOut[id] = sh }
                                viewModel.saveLayout(posOut, shapeOut)
                            }
                            editMode = false
                            layoutSelectedId = null
                            pendingShape.clear()
                        },
                    )
                    if (editMode) {
                        // The selector appears only while the picked id still matches a table in
                        // the list.
                        val lst = tables.find { it.id == layoutSelectedId }
                        if (lst != null) {
                            ShapeSelector(
                                shape = pendingShape[lst.id] ?: tableShapeRef[lst.id],
                                onPick = { pendingShape[lst.id] = it },
                            )
                        }
                    }
                }
            }
        }
    }

    // The bill dialog is suppressed while editing the floor plan. The selection itself is kept and
    // reappears after leaving edit mode.
    selected?.let { table ->
        if (view == FloorView.SALAO && editMode) return@let
        // Each action clears the selection before navigating so the dialog does not stay open
        // behind the next screen.
        TableBillDialog(
            table = table,
            order = ordersByTable[table.id],
            viewModel = viewModel,
            now = now,
            onNewOrder = { t ->
                viewModel.select(null)
                onNewOrderForTable(t)
            },
            onAddItemsToOrder = { t, o ->
                viewModel.select(null)
                onAddItemsToOrder(t, o)
            },
            onDismiss = { viewModel.select(null) },
        )
    }
}
