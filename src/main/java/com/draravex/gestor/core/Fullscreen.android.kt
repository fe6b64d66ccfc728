package com.draravex.gestor.core

// No fullscreen concept on Android; the floor plan hides its fullscreen toggle when this is
// false.
val fullscreenSupported: Boolean = false

/**
 * Does nothing for either value of enter, matching fullscreenSupported = false.
 */
fun toggleFullscreen(enter: Boolean) { /* no-op on native */ }
