package com.draravex.gestor.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Warm editorial palette: burgundy accent, olive, gold, and paper/ink neutrals. The *Soft tones
 * are backgrounds for the matching ink; the dark* tones serve the dark scheme and dark bars.
 */
object GestorColors {
    val accent = Color(0xFF6B121E)
    val accentSoft = Color(0xFFF3E1DF)
    val accentInk = Color(0xFF4A0C15)
    val olive = Color(0xFF55662B)
    val oliveSoft = Color(0xFFE7ECD6)
    val gold = Color(0xFFC9A24B)
    val canvas = Color(0xFFF7F3EC)
    val paper = Color(0xFFFBF8F3)
    val paper2 = Color(0xFFF0EBE2)
    val ink300 = Color(0xFFB3AA9C)
    val ink400 = Color(0xFF8C8375)
    val ink500 = Color(0xFF6E665A)
    val ink600 = Color(0xFF544D42)
    val ink900 = Color(0xFF161311)
    val danger = Color(0xFFA8231B)
    val dangerSoft = Color(0xFFF8DEDA)
    val warn = Color(0xFF8A5A00)
    val warnSoft = Color(0xFFFAEDD2)
    val darkAccent = Color(0xFFA23A48)
    val darkPaper = Color(0xFF15120E)
    val darkPaper2 = Color(0xFF201B15)
    val darkInk = Color(0xFFEDE6DA)
}
