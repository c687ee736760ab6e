/*
 * Renders the pending proposal at a given index as a full-width outlined card inside a lazy list
 * item. The shared decision state and the reject and accept callbacks are passed through
 * unchanged, so every card sees the same state.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.quanebex.colorprism2.creation.api.PendingProposal

internal class ProposalCardItem(
    private val items: List<PendingProposal>,
    private val proposalDecision: ProposalDecisionState,
    private val onRejectProposal: (PendingProposal) -> Unit,
    private val onAcceptProposal: (PendingProposal) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val proposal = this.items[index]
        // ProposalCardContent returns a composable function, which is invoked immediately with the
        // card's ColumnScope as its receiver.
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                ProposalCardContent(
                    proposal = proposal,
                    state = this@ProposalCardItem.proposalDecision,
                    onRejectProposal = this@ProposalCardItem.onRejectProposal,
                    onAcceptProposal = this@ProposalCardItem.onAcceptProposal,
                )(this)
            },
        )
    }
}
