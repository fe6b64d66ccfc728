package com.draravex.gestor

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
internal fun AndroidApp() {
    // Widths of 840dp or more count as tablet; the value follows configuration changes such as
    // rotation.
    val isTablet = LocalConfiguration.current.screenWidthDp >= 840
    App(wideLayout = isTablet)
}
