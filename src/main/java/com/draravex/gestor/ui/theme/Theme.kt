/*
 * Builds the app's Material 3 theme from two colour schemes drawn from GestorColors, a fixed
 * corner-shape scale and a type set loaded from bundled font resources. GestorTheme picks the dark
 * or light scheme, by default following the system setting, and passes it with the shapes and
 * gestorTypography() to MaterialTheme, which provides them to all content composed inside. Because
 * the fonts are loaded through composable Font calls, the typography can only be built during
 * composition.
 */
package com.draravex.gestor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draravex.gestor.resources.Res
import com.draravex.gestor.resources.cormorantgaramond_medium
import com.draravex.gestor.resources.cormorantgaramond_semibold
import com.draravex.gestor.resources.montserrat_medium
import com.draravex.gestor.resources.montserrat_regular
import com.draravex.gestor.resources.montserrat_semibold
import org.jetbrains.compose.resources.Font

/**
 * surfaceTint is transparent so tonal elevation does not blend a tint into elevated surfaces,
 * which keep their plain surface colour.
 */
private val LightScheme = lightColorScheme(
    primary = GestorColors.accent,
    onPrimary = Color.White,
    primaryContainer = GestorColors.accentSoft,
    onPrimaryContainer = GestorColors.accentInk,
    secondary = GestorColors.olive,
    onSecondary = Color.White,
    secondaryContainer = GestorColors.oliveSoft,
    onSecondaryContainer = GestorColors.ink900,
    background = GestorColors.canvas,
    onBackground = GestorColors.ink900,
    surface = Color.White,
    onSurface = GestorColors.ink900,
    surfaceVariant = GestorColors.paper2,
    onSurfaceVariant = GestorColors.ink600,
    surfaceTint = Color.Transparent,
    error = GestorColors.danger,
    errorContainer = GestorColors.dangerSoft,
    outline = GestorColors.ink300,
)

/**
 * Slots not named here, such as onSecondary, secondaryContainer and errorContainer, keep
 * darkColorScheme's defaults instead of matching the light scheme.
 */
private val DarkScheme = darkColorScheme(
    primary = GestorColors.darkAccent,
    onPrimary = GestorColors.darkPaper,
    primaryContainer = Color(0xFF3A0A12),
    onPrimaryContainer = Color(0xFFF2E8DB),
    secondary = GestorColors.olive,
    background = GestorColors.darkPaper,
    onBackground = GestorColors.darkInk,
    surface = GestorColors.darkPaper2,
    onSurface = GestorColors.darkInk,
    surfaceVariant = Color(0xFF2A251C),
    onSurfaceVariant = Color(0xFFBDB3A2),
    surfaceTint = Color.Transparent,
    error = Color(0xFFE08573),
    outline = Color(0xFF57503F),
)

/**
 * Corner radii grow from 4dp to 22dp; extraLarge is not set, so it keeps the Material default.
 */
val GestorShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(22.dp),
)

/**
 * Editorial type stack: Cormorant Garamond for display, headline and large titles,
 * Montserrat for everything else.
 */
@Composable
fun gestorTypography(): Typography {
    // Only Medium and SemiBold faces exist here, so a serif request for another weight resolves to
    // the nearest of these two.
    val serif = FontFamily(
        Font(Res.font.cormorantgaramond_medium, FontWeight.Medium),
        Font(Res.font.cormorantgaramond_semibold, FontWeight.SemiBold),
    )
    val sans = FontFamily(
        Font(Res.font.montserrat_regular, FontWeight.Normal),
        Font(Res.font.montserrat_medium, FontWeight.Medium),
        Font(Res.font.montserrat_semibold, FontWeight.SemiBold),
    )

    // Slots not named keep the Material defaults. Slots built with a new TextStyle carry only the
    // fields given, while titleSmall, bodySmall and labelMedium copy the default style and swap in
    // only the font family.
    return Typography().copy(
        displaySmall = TextStyle(fontFamily = serif, fontWeight = FontWeight.Medium, fontSize = 34.sp),
        headlineMedium = TextStyle(fontFamily = serif, fontWeight = FontWeight.Medium, fontSize = 26.sp),
        headlineSmall = TextStyle(fontFamily = serif, fontWeight = FontWeight.Medium, fontSize = 22.sp),
        titleLarge = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 19.sp),
        titleMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
        titleSmall = Typography().titleSmall.copy(fontFamily = sans),
        bodyLarge = TextStyle(fontFamily = sans, fontSize = 15.sp),
        bodyMedium = TextStyle(fontFamily = sans, fontSize = 13.sp),
        bodySmall = Typography().bodySmall.copy(fontFamily = sans),
        labelLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, letterSpacing = 0.4.sp),
        labelMedium = Typography().labelMedium.copy(fontFamily = sans),
        labelSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 10.sp, letterSpacing = 1.2.sp),
    )
}

/**
 * Wraps content in the theme; callers can force dark or light mode by passing darkTheme.
 */
@Composable
fun GestorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkScheme else LightScheme
    // gestorTypography() runs on each composition of GestorTheme, building a fresh Typography
    // every time.
    MaterialTheme(
        colorScheme = colors,
        typography = gestorTypography(),
        shapes = GestorShapes,
        content = content,
    )
}
