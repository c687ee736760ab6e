/*
 * A WorkerFactory that can be registered before the real factory exists. Until install runs,
 * createWorker returns null; after that, every call is forwarded to the installed factory.
 */
package me.quanebex.colorprism2.creation.core.work

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

class DeferredWorkerFactory : WorkerFactory() {
    @Volatile
    private var delegate: WorkerFactory? = null

    internal val isInstalledForTest: Boolean
        get() = delegate != null

    fun install(factory: WorkerFactory) {
        synchronized(this) {
            // Installing the same instance again is allowed, but a different one throws
            // IllegalStateException. The lock stops two concurrent installs from both passing this
            // check.
            check(delegate == null || delegate === factory) {
                "A different Creation WorkerFactory is already installed"
            }
            delegate = factory
        }
    }

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? {
        return delegate?.createWorker(appContext, workerClassName, workerParameters)
    }
}
