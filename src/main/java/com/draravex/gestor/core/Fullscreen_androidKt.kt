package com.draravex.gestor.core

// No fullscreen concept on Android; the expect/actual exists so common UI compiles
// on every target.
actual val fullscreenSupported: Boolean = false

/**
 * Does nothing for either value of enter, matching fullscreenSupported = false.
 */
actual fun toggleFullscreen(enter: Boolean) { /* no-op on native */ }
