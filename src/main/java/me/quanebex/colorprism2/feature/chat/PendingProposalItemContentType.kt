/*
 * Turns a list index into a content type by applying contentType to that pending proposal. The
 * index must lie within items.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.PendingProposal

private class PendingProposalItemContentType(
    private val contentType: (PendingProposal) -> Any?,
    private val items: List<PendingProposal>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = this.contentType(this.items[index])
}
