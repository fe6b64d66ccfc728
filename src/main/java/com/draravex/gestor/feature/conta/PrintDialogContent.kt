/*
 * Renders the bill-printing dialog: a title, a preview of the receipt text, and then either
 * printer host and port fields or a note, depending on thermalPrintSupported. Edits to the fields
 * are written straight into MutableStates owned by the caller. The result message and the printing
 * flag are read-only states that are displayed here. Closing and printing are handed to
 * ContaViewModel. Printing sends the trimmed host together with the port Int passed in, which is a
 * separate value from the port text being edited.
 */
package com.draravex.gestor.feature.conta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.thermalPrintSupported

/**
 * The caller owns every state passed in, so this composable holds no state of its own, and the
 * values survive recomposition only as long as the caller keeps them.
 */
@Composable
internal fun PrintDialogContent(
    receipt: String,
    hostState: MutableState<String>,
    portTextState: MutableState<String>,
    resultState: State<String?>,
    viewModel: ContaViewModel,
    port: Int,
    printingState: State<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Imprimir conta",
            style = MaterialTheme.typography.titleLarge,
        )
        // weight(1f) gives the preview all the height left after the title, fields, message and
        // buttons, so those rows stay on screen and only the preview scrolls.
        Surface(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            ReceiptContent(receipt)
        }
        // The same flag is checked again for the print button, so the address fields and the
        // button always appear or disappear together.
        if (thermalPrintSupported) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = hostState.value,
                    onValueChange = { hostState.value = it },
                    label = { Text("IP da impressora") },
                    singleLine = true,
                    modifier = Modifier.weight(2f),
                )
                // With weights 2f and 1f, the host field takes two thirds of the row and the port
                // field one third; the port text is stored exactly as typed.
                OutlinedTextField(
                    value = portTextState.value,
                    onValueChange = { portTextState.value = it },
                    label = { Text("Porta") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Text(
                "Impressao termica so no app Android (tablet na mesma rede da " +
                    "impressora). Para PDF/impressao comum, use o backoffice no " +
                    "navegador.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A null result removes the message line entirely instead of showing an empty one.
        resultState.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { viewModel.closePrint() },
                modifier = Modifier.weight(1f),
            ) {
                Text("Fechar")
            }
            if (thermalPrintSupported) {
                // Enabled only while nothing is printing and the host has some non-whitespace
                // text, so a host of only spaces keeps the button disabled.
                Button(
                    onClick = {
                        viewModel.printThermal(hostState.value.trim(), port)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !printingState.value && hostState.value.isNotBlank(),
                ) {
                    PrintButtonLabel(printingState)
                }
            }
        }
    }
}

/** The receipt preview: monospaced, as the printer lays it out, and scrollable. */
@Composable
private fun ReceiptContent(receipt: String) {
    // verticalScroll comes after fillMaxSize so the text scrolls inside the bounded surface, and
    // padding after the scroll applies inside the scrolled content.
    Text(
        receipt,
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * Reads printingState itself, so only this label recomposes when the flag flips between "Imprimir"
 * and "Imprimindo...".
 */
@Composable
private fun PrintButtonLabel(printingState: State<Boolean>) {
    Text(if (printingState.value) "Imprimindo..." else "Imprimir")
}
