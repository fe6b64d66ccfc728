/*
 * Declares two drawable resources as lazily created extensions on Res.drawable and registers both
 * by name for the drawable lookup map.
 */
@file:OptIn(InternalResourceApi::class)

package com.draravex.gestor.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix joined to each item path, e.g. drawable/logo_symbol.png becomes
 * composeResources/com.draravex.gestor.resources/drawable/logo_symbol.png.
 */
private const val MD: String = "composeResources/com.draravex.gestor.resources/"

val Res.drawable.logo_lockup_dark: DrawableResource by lazy {
      // Only one item with an empty qualifier set is listed, so there is no alternative file to
      // pick.
      DrawableResource("drawable:logo_lockup_dark",    setOf(
          ResourceItem(setOf(), "${MD}drawable/logo_lockup_dark.png", -1, -1),
      )
    )
}

val Res.drawable.logo_symbol: DrawableResource by lazy {
      DrawableResource("drawable:logo_symbol",    setOf(
          ResourceItem(setOf(), "${MD}drawable/logo_symbol.png", -1, -1),
      )
    )
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the drawable: prefix that the resource id carries.
  map.put("logo_lockup_dark", Res.drawable.logo_lockup_dark)
  map.put("logo_symbol", Res.drawable.logo_symbol)
}
