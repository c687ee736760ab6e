/*
 * Turns a list index into a content type by applying contentType to that workspace message. The
 * index must lie within items.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.WorkspaceMessage

private class WorkspaceMessageItemContentType(
    private val contentType: (WorkspaceMessage) -> Any?,
    private val items: List<WorkspaceMessage>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = this.contentType(this.items[index])
}
