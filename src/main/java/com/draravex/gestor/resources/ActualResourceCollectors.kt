/*
 * Builds name-keyed lookup maps of resources, each on first access, by handing a fresh mutable map
 * to the matching collector function; the drawable and font maps are filled that way, while the
 * string, string-array and plural maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.draravex.gestor.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // The mutable map is filled once inside also and then exposed only as a read-only Map; keys
    // are bare names such as logo_symbol.
    mutableMapOf<String, DrawableResource>().also { map ->
        _collectCommonMainDrawable0Resources(map)
    }
}

val Res.allStringResources: Map<String, StringResource> by lazy {
    // Nothing is collected here, so any lookup in this map returns null.
    mutableMapOf<String, StringResource>()
}

val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also { map ->
        _collectCommonMainFont0Resources(map)
    }
}
