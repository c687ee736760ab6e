/*
 * Adapts a recovery callback and one fixed job into a no-argument action that passes that job.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationJob

internal class OpenRecoveryAction(
    private val onOpenRecovery: (CreationJob) -> Unit,
    private val job: CreationJob
) : () -> Unit {
    override fun invoke(): Unit = onOpenRecovery(job)
}
