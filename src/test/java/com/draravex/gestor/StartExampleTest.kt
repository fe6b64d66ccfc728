package com.draravex.gestor

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README's start command): MainActivity under Robolectric, its host here, against the
 * stand-ins; signs in through the identity stand-in and saves what the screen shows to
 * target/start-screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExampleTest : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        signIn("u-manager", landsOn = "Sabor Centro")
        compose.waitForIdle()
        val view = activity.get().window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/start-screenshot.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The placeholder logo's burgundy is on screen.
        val pixels = IntArray(screen.width * screen.height)
        screen.getPixels(pixels, 0, screen.width, 0, 0, screen.width, screen.height)
        assertTrue(pixels.count { it == 0xFF6B121E.toInt() } > 100)
    }
}
