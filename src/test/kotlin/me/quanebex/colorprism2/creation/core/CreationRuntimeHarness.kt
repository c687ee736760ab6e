package me.quanebex.colorprism2.creation.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass

/**
 * The creation runtime as ColorPrismApplication builds it (the same CreationCoreConfig form, its
 * base URL pointed at the creation API stand-in), with WorkManager's test driver running the
 * runtime's workers.
 */
abstract class CreationRuntimeHarness {
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var runtime: CreationCoreRuntime

    /** The library whose selections the runtime uploads, as the app hands in its own; none unless a class needs it. */
    protected open val photoLibrary: PhotoLibrary? get() = null

    @Before
    fun createRuntime() {
        runtime = CreationCoreFactory.create(
            context = context,
            config = CreationCoreConfig(
                apiBaseUrl = api.baseUrl,
                allowLoopbackHttp = true,
                demoMode = false,
                demoProfile = "baseline",
            ),
            photoLibrary = photoLibrary,
        )
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setWorkerFactory(runtime.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun closeRuntime() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        runtime.close()
    }

    /** Lets every enqueued work item run now, as when its constraints and delay are met. */
    protected fun runEnqueuedWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
            driver.setAllConstraintsMet(it.id)
            driver.setInitialDelayMet(it.id)
        }
    }

    /** Runs enqueued work until [probe] gives a value. */
    protected suspend fun <T : Any> awaitWith(probe: suspend () -> T?): T = withTimeout(TIMEOUT_MILLIS) {
        var value = probe()
        while (value == null) {
            runEnqueuedWork()
            delay(25)
            value = probe()
        }
        value
    }

    protected fun <T> CreationResult<T>.value(): T = when (this) {
        is CreationResult.Success -> value
        else -> throw AssertionError("expected success, got $this")
    }

    companion object {
        const val TIMEOUT_MILLIS = 60_000L
        lateinit var api: CreationApiStandIn

        @JvmStatic
        @BeforeClass
        fun startStandIn() {
            AndroidKeyStoreStandIn.install()
            api = CreationApiStandIn().start()
        }

        @JvmStatic
        @AfterClass
        fun stopStandIn() {
            api.close()
        }
    }
}
