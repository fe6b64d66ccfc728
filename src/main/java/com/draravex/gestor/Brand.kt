package com.draravex.gestor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.draravex.gestor.resources.Res
import com.draravex.gestor.resources.logo_symbol
import org.jetbrains.compose.resources.painterResource

/** Which app this build is: the staff app, the kitchen display or the admin app. */
enum class BuildApp { STAFF, KDS, ADMIN }

/** This build is the staff app. */
fun currentBuildApp(): BuildApp = BuildApp.STAFF

/** The brand mark; Color.Unspecified keeps its own colours. */
@Composable
fun Logo(size: Dp, tint: Color) {
    Image(
        painterResource(Res.drawable.logo_symbol),
        contentDescription = "DraraVex",
        modifier = Modifier.size(size),
        colorFilter = if (tint == Color.Unspecified) null else ColorFilter.tint(tint),
    )
}
