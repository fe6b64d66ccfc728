package com.draravex.gestor.feature.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draravex.gestor.data.OrderResponse
import com.draravex.gestor.data.RestaurantTable
import com.draravex.gestor.ui.components.EditorialCard
import com.draravex.gestor.ui.components.Kicker
import kotlinx.datetime.Instant

// A shape picker made of filter chips, and the dialog that shows a table's bill.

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
            // A null shape counts as SQUARE, so one chip always shows selected. onPick receives
            // the uppercase value, never the Portuguese label.
            listOf(
                "ROUND" to "Redonda",
                "SQUARE" to "Quadrada",
                "RECT" to "Retangular",
            ).forEach { (value, label) ->
                FilterChip(
                    selected = (current ?: "SQUARE") == value,
                    onClick = { onPick(value) },
                    label = { ShapeSelectorLabel(label) },
                )
            }
        }
    }
}

@Composable
private fun TableBillDialog(
    table: RestaurantTable,
    order: OrderResponse,
    viewModel: TablesViewModel,
    now: Instant,
    onNewOrderForTable: (RestaurantTable) -> Unit,
    onAddItemsToOrder: (RestaurantTable, OrderResponse) -> Unit,
    onClose: () -> Unit,
) {
    // Platform default width is turned off so the Surface's own limits apply: at most 440dp wide
    // and filling narrower screens, with height capped at 560dp.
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
            // onClose is both the dismiss handler and the content's close action, so a tap outside
            // and the in-dialog close behave the same.
            TableBillDialogContent(
                table = table,
                order = order,
                viewModel = viewModel,
                now = now,
                onNewOrderForTable = onNewOrderForTable,
                onAddItemsToOrder = onAddItemsToOrder,
                onClose = onClose,
            )
        }
    }
}
