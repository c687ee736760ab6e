package me.quanebex.colorprism2.creation.core.upload

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

internal object UploadConcurrency {
    /**
     * At most five transfers run at once.
     */
    val transfers = Semaphore(5)
    val checkpoints = Mutex()
    // An album asset takes a local-copy permit, then an upload permit, always in that order.
    val localCopies = Semaphore(2)
    val uploads = Semaphore(5)
    // Project asset transfers run on the IO dispatcher.
    val transfer: CoroutineContext = Dispatchers.IO
}
