/*
 * Holds one creation job and, when invoked, asks the chat view model to cancel it by id.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope

import me.quanebex.colorprism2.creation.api.CreationJob

internal class CancelJobAction(
    private val viewModel: ChatViewModel,
    private val job: CreationJob
) {
    suspend fun invoke(scope: CoroutineScope) {
        viewModel.cancelJob(job.id)
    }
}
