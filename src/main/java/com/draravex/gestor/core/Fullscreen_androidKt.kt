package com.draravex.gestor.core

// No fullscreen concept on Android; the expect/actual exists so common UI compiles
// on every target.
val fullscreenSupported: Boolean = false

/**
 * Does nothing for either value of enter, matching fullscreenSupported = false.
 */
fun toggleFullscreen(enter: Boolean) { /* no-op on native */ }
