package com.draravex.gestor

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import com.draravex.gestor.core.AndroidAppContext
import com.draravex.gestor.core.AppConfig
import com.draravex.gestor.core.AuthBridge
import com.draravex.gestor.core.OidcConfig
import java.io.File

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so later calls that read AndroidAppContext.app (such as openAuthorizeUrl)
        // never hit an uninitialized lateinit.
        AndroidAppContext.app = applicationContext
        installCrashRecorder()
        enableEdgeToEdge()
        // Handles a redirect that cold-started the activity. onNewIntent covers the case where the
        // app is already running.
        handleAuthRedirect(intent)
        setContent { AndroidApp() }
    }

    /**
     * Capture the previous crash (if any) and recover a trace even when our own
     * handler isn't what killed the process.
     */
    private fun installCrashRecorder() {
        val prefs = applicationContext.getSharedPreferences("${packageName}_preferences", MODE_PRIVATE)
        val crashFile = File(filesDir, "last_crash.txt")

        // 1) Crash file written by our handler on a previous run.
        runCatching {
            if (crashFile.exists()) {
                // Capped at 6000 chars, then the file is deleted so the same crash is reported on
                // only one run.
                AppConfig.lastCrash = crashFile.readText().take(6000)
                crashFile.delete()
            }
        }

        // 2) Fallback: the system crash buffer (covers kills our handler missed).
        if (AppConfig.lastCrash == null) {
            runCatching {
                val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-b", "crash", "-d", "-v", "brief"))
                val out = proc.inputStream.bufferedReader().readText()
                // Kept only when the buffer mentions this package. takeLast keeps the newest 6000
                // chars, since the buffer is printed oldest first.
                if (out.contains(packageName)) AppConfig.lastCrash = ("[logcat -b crash]\n" + out).takeLast(6000)
            }
        }

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                val trace = e.stackTraceToString().take(6000)
                crashFile.writeText(trace)                        // primary (file)
                // commit() rather than apply(), so the write completes before the process goes
                // down.
                prefs.edit().putString("last_crash", trace).commit() // backup (sync prefs)
            }
            // Chains to the earlier handler, so the default crash handling still runs after
            // recording.
            previous?.uncaughtException(thread, e)
        }
    }

    // Fires when the OIDC provider redirects back while the app is already open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent() calls see the redirect instead of the original launch intent.
        setIntent(intent)
        handleAuthRedirect(intent)
    }

    private fun handleAuthRedirect(intent: Intent?) {
        val uri = intent?.data ?: return
        if ("${uri.scheme}://${uri.host}" == OidcConfig.REDIRECT_URI.substringBefore("?")) {
            AuthBridge.deliver(uri.toString())
        }
    }
}

@Composable
internal fun AndroidApp() {
    // Widths of 840dp or more count as tablet; the value follows configuration changes such as
    // rotation.
    val isTablet = LocalConfiguration.current.screenWidthDp >= 840
    App(wideLayout = isTablet)
}
