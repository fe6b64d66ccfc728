package com.draravex.gestor

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.stubs.BackendStub
import com.draravex.gestor.stubs.IdentityStub
import com.draravex.gestor.stubs.PrinterStub
import com.draravex.gestor.stubs.ViaCepStub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the real MainActivity against the stand-ins in stubs/, started fresh for each test on free
 * local ports, with AppConfig pointed at them. The test plays the system browser for sign-in.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val app = AndroidAppRule()

    /**
     * The rule would run effects (LaunchedEffect, rememberCoroutineScope) unconfined, so after a
     * network call they went on, and recomposed, on OkHttp's thread while the main thread ran. As on
     * Android they run on the main thread: queued here, and run whenever the test waits for idle.
     */
    private val effects = StandardTestDispatcher()
    private val effectsOnMainThread = object : IdlingResource {
        override fun getName() = "effects on the main thread"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(effects)

    val backend = BackendStub()
    val idp = IdentityStub(backend)
    val cep = ViaCepStub()
    val printer = PrinterStub(File("target/printer-out.txt"))
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun startStandIns() {
        IdlingRegistry.getInstance().register(effectsOnMainThread)
        backend.start(); idp.start(); cep.start(); printer.start(0)
        AppConfig.apiBaseUrl = backend.baseUrl
        AppConfig.oidcAuthority = idp.authority
        AppConfig.cepBaseUrl = cep.baseUrl
    }

    @After
    fun stopStandIns() {
        IdlingRegistry.getInstance().unregister(effectsOnMainThread)
        activity?.pause()?.stop()?.destroy()
        backend.stop(); idp.stop(); cep.stop(); printer.stop()
    }

    fun launch(): ActivityController<MainActivity> {
        activity?.pause()?.stop()?.destroy()
        // Touch mode outlives a test that typed keys; a fresh start is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }
    }

    /** Taps "Entrar com Microsoft", signs [user] in at the identity stand-in and waits for [landsOn]. */
    fun signIn(user: String, landsOn: String) {
        compose.onNodeWithText("Entrar com Microsoft").performClick()
        redirect(authorize(user))
        waitFor(landsOn)
    }

    /** The browser's part: opens the authorize URL the app asked for and returns the redirect. */
    fun authorize(user: String): String {
        val url = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString()
        val connection = URL("$url&login_hint=$user").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    /** Hands a redirect to the running MainActivity, as Android does for singleTop. */
    fun redirect(uri: String) {
        activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        compose.waitForIdle()
    }

    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String) = compose.onNodeWithText(text).performClick()
}
