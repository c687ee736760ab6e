package me.quanebex.colorprism2

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/** Puts the app's WorkManager on work-testing's driver, with the app's own worker factory. */
fun runWorkThroughTestDriver(app: ColorPrismApplication) {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        Configuration.Builder().setWorkerFactory(app.workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build(),
    )
}

/** Lets enqueued work run now, as when its constraints and delay are met. */
fun runEnqueuedWork(context: Context) {
    val driver = WorkManagerTestInitHelper.getTestDriver(context) ?: return
    WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
        driver.setAllConstraintsMet(it.id)
        driver.setInitialDelayMet(it.id)
    }
}
