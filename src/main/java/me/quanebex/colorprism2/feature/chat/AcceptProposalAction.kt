/*
 * Binds a pending proposal to the chat view model, so a later suspend invoke accepts exactly that
 * proposal.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope

import me.quanebex.colorprism2.creation.api.PendingProposal

internal class AcceptProposalAction(
    private val viewModel: ChatViewModel,
    private val proposal: PendingProposal
) {
    suspend fun invoke(scope: CoroutineScope) {
        viewModel.acceptProposal(proposal)
    }
}
