package com.draravex.gestor

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import com.draravex.gestor.core.AppConfig
import com.russhwolf.settings.Settings
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Does under Robolectric what Android does at process start: creates the manifest's
 * ContentProviders (androidx.startup runs SettingsInitializer, so Settings() works; Compose
 * resources' AndroidContextProvider gets its Context). AppInitializer and AppConfig are
 * process-wide singletons that outlive a test in Robolectric's sandbox, so the first is dropped
 * and the stored settings are cleared: each test starts as a fresh install.
 */
class AndroidAppRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
        (AppConfig::class.java.getDeclaredField("settings").apply { isAccessible = true }.get(null) as Settings).clear()
        // Compose's main-thread dispatcher, which sends the snapshot's apply notifications, is such a
        // singleton too: a dispatch still pending when Robolectric cleared the looper after the last
        // test would never run, and Compose would never be idle again. It is scheduled anew.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(ui, false)
        }
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }
}
