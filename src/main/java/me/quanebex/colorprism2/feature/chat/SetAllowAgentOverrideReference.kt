/*
 * A boolean callback that passes each value straight to setAllowAgentOverrideUserEdits on the view
 * model.
 */
package me.quanebex.colorprism2.feature.chat

internal class SetAllowAgentOverrideReference(
    private val receiver: ChatViewModel
) : (Boolean) -> Unit {
    override operator fun invoke(allow: Boolean) {
        receiver.setAllowAgentOverrideUserEdits(allow)
    }
}
