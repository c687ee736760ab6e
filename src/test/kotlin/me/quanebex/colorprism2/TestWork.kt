package me.quanebex.colorprism2

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/** Puts the app's WorkManager on work-testing's driver, with the app's own worker factory. */
fun runWorkThroughTestDriver(app: ColorPrismApplication) {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        Configuration.Builder().setWorkerFactory(app.workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build(),
    )
}

/** Idles the main looper until [condition] holds or [timeoutMillis] pass, and says whether it held. */
fun idleMainUntil(timeoutMillis: Long = 10_000L, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() >= deadline) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}

/**
 * Closes the work database once no worker runs (waiting at most ten seconds), so that a worker
 * ending after the test doesn't reach a closed database and fail the next test.
 */
fun closeWorkDatabaseWhenIdle(context: Context) {
    val running = WorkQuery.fromStates(WorkInfo.State.RUNNING)
    idleMainUntil { WorkManager.getInstance(context).getWorkInfos(running).get().isEmpty() }
    WorkManagerTestInitHelper.closeWorkDatabase()
}

/** Lets enqueued work run now, as when its constraints and delay are met. */
fun runEnqueuedWork(context: Context) {
    val driver = WorkManagerTestInitHelper.getTestDriver(context) ?: return
    WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
        driver.setAllConstraintsMet(it.id)
        driver.setInitialDelayMet(it.id)
    }
}

/**
 * Runs [block] off the main thread (the outbox and Room post to the main looper, which waitUntil
 * idles) while [eachWait] moves the work on at each check, and gives its value.
 */
fun <T> AndroidComposeTestRule<*, *>.offMain(eachWait: () -> Unit, block: suspend () -> T): T {
    val result = AtomicReference<Result<T>?>()
    val job = CoroutineScope(Dispatchers.IO).launch { result.set(runCatching { block() }) }
    try {
        waitUntil(60_000L) { eachWait(); result.get() != null }
    } finally {
        job.cancel()
    }
    return result.get()!!.getOrThrow()
}

/** Asks [block] again until it gives a value. */
suspend fun <T : Any> eventually(block: suspend () -> T?): T {
    while (true) {
        block()?.let { return it }
        delay(50)
    }
}
