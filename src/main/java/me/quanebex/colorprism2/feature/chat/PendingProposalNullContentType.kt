/*
 * Content-type function for pending proposals that always returns null, whatever the proposal.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.PendingProposal

private object PendingProposalNullContentType : (PendingProposal) -> Nothing? {
    override fun invoke(item: PendingProposal): Nothing? = null
}
