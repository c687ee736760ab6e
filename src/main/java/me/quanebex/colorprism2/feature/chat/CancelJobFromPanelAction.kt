/*
 * Follows the same path as the chat cancel action: invoking it cancels the captured job by id
 * through the view model.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope

import me.quanebex.colorprism2.creation.api.CreationJob

internal class CancelJobFromPanelAction(
    private val viewModel: ChatViewModel,
    private val job: CreationJob
) {
    suspend fun invoke(scope: CoroutineScope) {
        viewModel.cancelJob(job.id)
    }
}
