/*
 * Turns a list index into whatever key returns for the workspace message at that position.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.WorkspaceMessage

private class WorkspaceMessageItemKey(
    private val key: (WorkspaceMessage) -> Any,
    private val items: List<WorkspaceMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
