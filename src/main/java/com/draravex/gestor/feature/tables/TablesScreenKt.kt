package com.draravex.gestor.feature.tables

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import kotlin.math.round
import kotlinx.datetime.Instant

private fun tablesOf(tables: State<List<RestaurantTable>>): List<RestaurantTable> = tables.value

internal fun ordersOf(orders: State<Map<String, OrderResponse>>): Map<String, OrderResponse> = orders.value

internal fun oldestPendingOf(oldestPending: State<Map<String, Instant>>): Map<String, Instant> = oldestPending.value

private fun isLoadingOf(loading: State<Boolean>): Boolean = loading.value

private fun errorOf(error: State<String?>): String? = error.value

internal fun selectedOf(selected: State<RestaurantTable?>): RestaurantTable? = selected.value

internal fun nowOf(now: State<Instant>): Instant = now.value

private fun viewOf(view: MutableState<FloorView>): FloorView = view.value

private fun setView(viewState: MutableState<FloorView>, view: FloorView) {
    viewState.value = view
}

private fun isEditModeOf(editMode: MutableState<Boolean>): Boolean = editMode.value

private fun setEditMode(editMode: MutableState<Boolean>, value: Boolean) {
    editMode.value = value
}

private fun layoutSelectedIdOf(layoutSelectedId: MutableState<String?>): String? = layoutSelectedId.value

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
    positions.clear()
    tablesOf(tablesState).forEachIndexed { i, t ->
        val auto = autoPos(i)
        // A stored coordinate wins over the grid slot, and each axis falls back on its own, so a
        // table with only posX set still gets the grid Y.
        positions[t.id] = Offset(t.posX?.toFloat() ?: auto.first, t.posY?.toFloat() ?: auto.second)
    }
    // toMap copies the entries, so later drags in positions do not change the baseline that cancel
    // restores and save compares against.
    setBaselinePos(baselinePosState, positions.toMap())
    setBaselineShape(baselineShapeState, tablesOf(tablesState).associate { it.id to it.shape })
    stagedShape.clear()
    setLayoutSelectedId(layoutSelectedIdState, null)
    // Clears the normal table selection so it does not stay active during layout editing.
    viewModel.select(null)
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
    positions.putAll(baselinePosOf(baselinePosState))
    // Staged shape edits are dropped, so shapes return to the baseline without any restore step.
    stagedShape.clear()
    setLayoutSelectedId(layoutSelectedIdState, null)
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
    val changes = tablesOf(tablesState).mapNotNull { t ->
        val p = positions[t.id] ?: return@mapNotNull null
        val base = baselinePosOf(baselinePosState)[t.id]
        // With no staged shape this falls back to the baseline shape, so a position-only change
        // still sends the current shape.
        val effShape = stagedShape[t.id] ?: baselineShapeOf(baselineShapeState)[t.id]
        // A table with no baseline entry always counts as moved. Coordinates are compared exactly,
        // so any drag at all marks a change.
        val posChanged = base == null || p.x != base.x || p.y != base.y
        val shapeChanged = effShape != baselineShapeOf(baselineShapeState)[t.id]
        if (!posChanged && !shapeChanged) null else LayoutChange(t.id, p.x, p.y, effShape)
    }
    viewModel.saveLayout(changes)
    stagedShape.clear()
    setLayoutSelectedId(layoutSelectedIdState, null)
    setEditMode(editModeState, false)
}

private fun shapeForTable(
    stagedShape: SnapshotStateMap<String, String>,
    editModeState: MutableState<Boolean>,
    baselineShapeState: MutableState<Map<String, String>>,
    t: RestaurantTable,
): String? = if (isEditModeOf(editModeState)) {
    // While editing, a staged shape takes precedence over the shape captured at edit start.
    stagedShape[t.id] ?: baselineShapeOf(baselineShapeState)[t.id]
} else {
    t.shape
}

private fun toggleTableSelection(
    viewModel: TablesViewModel,
    selectedState: State<RestaurantTable?>,
    table: RestaurantTable,
) {
    val current = selectedOf(selectedState)
    // Tapping the table that is already selected, matched by id, clears the selection.
    viewModel.select(if (current?.id == table.id) null else table)
}

private fun autoPos(index: Int): Pair<Float, Float> {
    val col = index % 5
    val row = index / 5
    // Five-column grid placement by list index. Index 7 gives col 2, row 1, so (2*19+10, 1*26+16)
    // = (48, 42).
    return col * 19f + 10f to row * 26f + 16f
}

/**
 * round uses ties-to-even, so 2.5 shows as "R$ 2" and 3.5 as "R$ 4". Null gives an empty string.
 */
private fun moneyCompact(value: Double?): String = if (value == null) "" else "R$ ${round(value).toLong()}"

// region Supports

private fun clockLabel(opened: Instant?, now: Instant): String {
    if (opened == null) return "0:00"
    // If now is earlier than opened, the time is clamped to zero. For example, 3725 s gives
    // "1:02:05" and 125 s gives "2:05".
    val total = (now - opened).inWholeSeconds.coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    fun Long.p() = toString().padStart(2, '0')
    return if (h > 0) "$h:${m.p()}:${s.p()}" else "$m:${s.p()}"
}

// endregion
