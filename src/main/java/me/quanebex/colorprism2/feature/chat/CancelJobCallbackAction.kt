/*
 * Binds one CreationJob to a cancel callback, giving a no-argument action that cancels it.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationJob

private class CancelJobCallbackAction(
    private val onCancelJob: (CreationJob) -> Unit,
    private val job: CreationJob,
) : () -> Unit {
    override fun invoke() {
        onCancelJob(job)
    }
}
