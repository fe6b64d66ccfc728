package com.draravex.gestor.feature.tables

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.draravex.gestor.data.RestaurantTable

// Acessores do estado do canvas (pan, zoom, viewport, tela cheia, enquadrado).
private fun readPanX(panX: MutableState<Float>) = panX.value
private fun writePanX(panX: MutableState<Float>, v: Float) {
    panX.value = v
}

private fun readPanY(panY: MutableState<Float>) = panY.value
private fun writePanY(panY: MutableState<Float>, v: Float) {
    panY.value = v
}

private fun readZoom(zoom: MutableState<Float>) = zoom.value
private fun writeZoom(zoom: MutableState<Float>, v: Float) {
    zoom.value = v
}

private fun readViewport(viewport: MutableState<IntSize>) = viewport.value
private fun writeViewport(viewport: MutableState<IntSize>, v: IntSize) {
    viewport.value = v
}

private fun readFullscreen(fullscreen: MutableState<Boolean>) = fullscreen.value
private fun writeFullscreen(fullscreen: MutableState<Boolean>, v: Boolean) {
    fullscreen.value = v
}

private fun readFitted(fitted: MutableState<Boolean>) = fitted.value
private fun writeFitted(fitted: MutableState<Boolean>, v: Boolean) {
    fitted.value = v
}

// Converte a posição lógica (% do canvas, 0..100) → pixels do canvas.
private fun logicalOf(
  positions: SnapshotStateMap<String, Offset>, widthPx: Float, heightPx: Float, t: RestaurantTable, idx: Int,
): Offset {
  // A dragged position in positions wins over posX/posY, and autoPos is only the fallback.
  val p = positions[t.id] ?: Offset(t.posX?.toFloat() ?: autoPos(idx).first, t.posY?.toFloat() ?: autoPos(idx).second)
  return Offset(p.x / 100f * widthPx, p.y / 100f * heightPx)
}

// Zoom centrado no ponto do dedo (ax,ay): ancora o que está SOB o dedo em vez do centro.
// nz é o novo zoom, limitado a 0.2..1. pan' = a - (a - pan) * (nz / zoom).
private fun zoomAt(
  panX: MutableState<Float>, zoom: MutableState<Float>, panY: MutableState<Float>,
  nz: Float, ax: Float, ay: Float,
) {
  val z = nz.coerceIn(0.2f, 1f)
  // Current zoom must be nonzero. With zoom 0.5, nz 1, ax 100 and pan 0, pan becomes 100 - 100 /
  // 0.5 * 1 = -100.
  writePanX(panX, ax - (ax - readPanX(panX)) / readZoom(zoom) * z)
  writePanY(panY, ay - (ay - readPanY(panY)) / readZoom(zoom) * z)
  // Zoom is written last because both pan lines above need the old zoom.
  writeZoom(zoom, z)
}

// Enquadra todas as mesas na viewport, centralizado. Se o conteúdo couber, não amplia (máx 100%).
private fun fit(
  tables: List<RestaurantTable>, padPx: Float, viewport: MutableState<IntSize>,
  positions: SnapshotStateMap<String, Offset>, widthPx: Float, heightPx: Float,
  panX: MutableState<Float>, panY: MutableState<Float>, zoom: MutableState<Float>,
) {
  // minOf/maxOf throw on an empty list, and a zero-sized viewport would yield a zero zoom before
  // clamping.
  if (readViewport(viewport).width <= 0 || readViewport(viewport).height <= 0 || tables.isEmpty()) return
  val pts = tables.mapIndexed { idx, t -> logicalOf(positions, widthPx, heightPx, t, idx) }
  val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
  val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
  // padPx keeps bw and bh above zero when every table shares one point, such as with a single
  // table.
  val bw = (maxX - minX) + padPx; val bh = (maxY - minY) + padPx
  // For a 1000 px wide viewport and bw 2000, nz is 0.5.
  val nz = minOf(readViewport(viewport).width / bw, readViewport(viewport).height / bh, 1f).coerceIn(0.2f, 1f)
  val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f
  // Screen position is pan + x * zoom, so this puts the box centre cx at mid-viewport.
  writePanX(panX, readViewport(viewport).width / 2f - cx * nz)
  writePanY(panY, readViewport(viewport).height / 2f - cy * nz)
  writeZoom(zoom, nz)
}
