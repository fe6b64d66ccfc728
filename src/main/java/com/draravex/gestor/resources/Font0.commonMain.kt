/*
 * Declares five font resources, two Cormorant Garamond and three Montserrat weights, each a lazy
 * extension on Res.font that points at one .ttf file, and registers them by name for the font
 * lookup map filled in the collectors file.
 */
@file:OptIn(InternalResourceApi::class)

package com.draravex.gestor.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Private copy of the same prefix used in the drawable file and in Res, so moving the resource
 * folder means editing all three.
 */
private const val MD: String = "composeResources/com.draravex.gestor.resources/"

/**
 * A single ResourceItem with an empty qualifier set is the only variant, so this file is used
 * whatever the configuration.
 */
val Res.font.cormorantgaramond_medium: FontResource by
      lazy { FontResource("font:cormorantgaramond_medium", setOf(
          ResourceItem(setOf(), "${MD}font/cormorantgaramond_medium.ttf", -1, -1),
      )) }

val Res.font.cormorantgaramond_semibold: FontResource by
      lazy { FontResource("font:cormorantgaramond_semibold", setOf(
          ResourceItem(setOf(), "${MD}font/cormorantgaramond_semibold.ttf", -1, -1),
      )) }

val Res.font.montserrat_medium: FontResource by
      lazy { FontResource("font:montserrat_medium", setOf(
          ResourceItem(setOf(), "${MD}font/montserrat_medium.ttf", -1, -1),
      )) }

val Res.font.montserrat_regular: FontResource by
      lazy { FontResource("font:montserrat_regular", setOf(
          ResourceItem(setOf(), "${MD}font/montserrat_regular.ttf", -1, -1),
      )) }

val Res.font.montserrat_semibold: FontResource by
      lazy { FontResource("font:montserrat_semibold", setOf(
          ResourceItem(setOf(), "${MD}font/montserrat_semibold.ttf", -1, -1),
      )) }

/**
 * Invoked from the allFontResources lazy initializer, which runs it once to fill that map.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys are the id without its font: prefix; adding a font needs both a property above and a line
  // here, or the map will lack it.
  map.put("cormorantgaramond_medium", Res.font.cormorantgaramond_medium)
  map.put("cormorantgaramond_semibold", Res.font.cormorantgaramond_semibold)
  map.put("montserrat_medium", Res.font.montserrat_medium)
  map.put("montserrat_regular", Res.font.montserrat_regular)
  map.put("montserrat_semibold", Res.font.montserrat_semibold)
}
