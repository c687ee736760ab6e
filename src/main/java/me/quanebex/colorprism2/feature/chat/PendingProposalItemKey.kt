/*
 * Turns a list index into whatever key returns for the pending proposal at that position.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.PendingProposal

private class PendingProposalItemKey(
    private val key: (PendingProposal) -> Any,
    private val items: List<PendingProposal>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
