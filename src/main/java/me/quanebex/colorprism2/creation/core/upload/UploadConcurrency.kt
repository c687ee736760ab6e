package me.quanebex.colorprism2.creation.core.upload

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

internal object UploadConcurrency {
    /**
     * At most five transfers run at once.
     */
    val transfers = Semaphore(5)
    val checkpoints = Mutex()
}
