/*
 * Sets up app-wide objects when the process starts. Lazy properties form a chain: the creation
 * runtime pulls in the photo library, which pulls in the shared logger and IO scope, so each
 * object is built once, on first use. onCreate turns off automatic photo analysis, starts Koin,
 * starts settings through Koin, then launches creation recovery in the background.
 */
package me.quanebex.colorprism2

import android.app.Application

import androidx.work.Configuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import me.quanebex.colorprism2.common.LogRingBuffer
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.creation.core.CreationCoreConfig
import me.quanebex.colorprism2.creation.core.CreationCoreFactory
import me.quanebex.colorprism2.creation.core.CreationCoreRuntime
import me.quanebex.colorprism2.creation.core.work.DeferredWorkerFactory
import me.quanebex.colorprism2.debug.NoopDebugLogger
import me.quanebex.colorprism2.di.appModule
import me.quanebex.colorprism2.feature.settings.data.SettingsBootstrap
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.core.createAndroidPhotoLibrary
import me.quanebex.colorprism2.tagging.PhotoAnalysisMaintenanceScheduler

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

class ColorPrismApplication : Application(), Configuration.Provider {
    /**
     * The same instance goes to both the creation runtime and WorkManager's configuration, so both
     * use one factory.
     */
    private val deferredWorkerFactory by lazy {
        DeferredWorkerFactory()
    }
    internal val appScope by lazy {
        // SupervisorJob keeps one failed child coroutine from cancelling the others or the scope
        // itself.
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
    internal val logRingBuffer by lazy {
        LogRingBuffer()
    }
    internal val appLogger: Logger by lazy {
        NoopDebugLogger
    }
    internal val photoLibrary: PhotoLibrary by lazy {
        createAndroidPhotoLibrary(
            context = this,
            logger = appLogger,
            scope = appScope,
        )
    }
    internal val creationRuntime: CreationCoreRuntime by lazy {
        // A run on this machine (the tests, the start command) points the API at its own server.
        val localApiBaseUrl = System.getProperty(CREATION_API_BASE_URL_PROPERTY)
        // If the property is set, for example to a loopback server, that URL is used and plain
        // HTTP to loopback is allowed. If it is unset, the build's URL is used and the flag stays
        // false.
        CreationCoreFactory.create(
            context = this,
            config = CreationCoreConfig(
                apiBaseUrl = localApiBaseUrl ?: BuildConfig.CREATION_API_BASE_URL,
                allowLoopbackHttp = localApiBaseUrl != null,
                demoMode = BuildConfig.CREATION_DEMO_MODE,
                demoProfile = BuildConfig.CREATION_DEMO_PROFILE,
            ),
            logger = appLogger,
            photoLibrary = photoLibrary,
            deferredWorkerFactory = deferredWorkerFactory,
        )
    }

    override fun onCreate() {
        super.onCreate()
        PhotoAnalysisMaintenanceScheduler.disableAutomaticAnalysis(this)
        // Koin must start before the GlobalContext lookups below, which fail when no Koin context
        // exists.
        startKoin {
            androidLogger()
            androidContext(this@ColorPrismApplication)
            modules(appModule)
        }

        GlobalContext.get().get<SettingsBootstrap>().start()
        // Recovery runs as a coroutine, so onCreate returns without waiting. Reading
        // creationRuntime there builds it, and the photo library, on first use.
        GlobalContext.get().get<CoroutineScope>(qualifier = named("appScope")).launch {
            creationRuntime.recover()
        }
    }

    override val workManagerConfiguration: Configuration by lazy {
        Configuration.Builder()
            .setWorkerFactory(deferredWorkerFactory)
            .build()
    }

    companion object {
        /** System property with the creation API base URL of a server on this machine. */
        const val CREATION_API_BASE_URL_PROPERTY = "colorprism.creationApiBaseUrl"
    }
}
