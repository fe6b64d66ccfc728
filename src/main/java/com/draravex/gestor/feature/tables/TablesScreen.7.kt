package com.draravex.gestor.feature.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draravex.gestor.core.ElapsedSeverity
import com.draravex.gestor.ui.components.ElapsedBadge
import com.draravex.gestor.ui.components.Kicker

/** A kicker label next to an elapsed-time badge. */
@Composable
private fun LabeledTimer(label: String, value: String, severity: ElapsedSeverity) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the label only the width left after the badge is measured, so a long
        // label shrinks rather than pushing the badge out.
        Kicker(label, Modifier.weight(1f))
        ElapsedBadge(value, severity, fontSizeSp = 12)
    }
}
