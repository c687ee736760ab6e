/*
 * Suspend wrapper that runs ChatViewModel.observePendingPlanningStream until it returns.
 */
package me.quanebex.colorprism2.feature.chat

private suspend fun runObservePendingPlanningStream(viewModel: ChatViewModel) {
    viewModel.observePendingPlanningStream()
}
