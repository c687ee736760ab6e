/*
 * Draws the body of a card for one pending proposal: a heading, the proposal's reason and its base
 * revision, then reject and accept buttons, then an optional error line. The buttons hand the
 * proposal back through the two callbacks. The shared ProposalDecisionState decides whether the
 * buttons are enabled and which message shows. A state changes this card only when its proposalId
 * matches this proposal's id.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.PendingProposal

/**
 * Holds one proposal with the decision state and callbacks it needs, so the card body can be
 * called as a composable.
 */
internal class ProposalCardContent(
    private val proposal: PendingProposal,
    private val state: ProposalDecisionState,
    private val onRejectProposal: (PendingProposal) -> Unit,
    private val onAcceptProposal: (PendingProposal) -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "待确认的故事方向",
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = proposal.reason,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "基于 Revision ${proposal.baseRevision}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )

            // The safe cast gives null for any state that is not Submitting, so busy is true when
            // a Submitting state carries this card's id.
            val submitting = state as? ProposalDecisionState.Submitting
            val busy = submitting?.proposalId == proposal.id
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use the same rule: they are disabled while this proposal is
                // submitting or if it is read-only, so a second decision cannot start mid-submit.
                TextButton(
                    onClick = { onRejectProposal(proposal) },
                    enabled = !busy && !proposal.isReadOnly
                ) {
                    Text(text = "拒绝")
                }
                Button(
                    onClick = { onAcceptProposal(proposal) },
                    enabled = !busy && !proposal.isReadOnly
                ) {
                    Text(text = "接受")
                }
            }

            // Binding the state to a local value lets each branch read proposalId after the smart
            // cast; only Conflict and Failed add a line.
            when (val decisionState = state) {
                is ProposalDecisionState.Conflict -> {
                    // A conflict for another proposal leaves this card without a message.
                    if (decisionState.proposalId == proposal.id) {
                        Text(
                            text = "当前草稿已更新，请刷新后重新确认",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                is ProposalDecisionState.Failed -> {
                    // Like the conflict branch, a failure shows only on the card whose id matches.
                    if (decisionState.proposalId == proposal.id) {
                        Text(
                            text = "操作未完成，请稍后重试",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                else -> Unit
            }
        }
    }
}
