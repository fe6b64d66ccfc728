/*
 * Anchors the generated resource accessors: byte and URI lookups under the package folder, plus
 * empty namespace objects that extensions attach to.
 */
@file:OptIn(InternalResourceApi::class)

package com.draravex.gestor.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  /**
   * path is relative, e.g. font/montserrat_regular.ttf.
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.draravex.gestor.resources/$path")

  fun getUri(path: String): String =
      getResourceUri("composeResources/com.draravex.gestor.resources/$path")

  object string

  object array

  object drawable

  object plurals

  object font
}
