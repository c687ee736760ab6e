/*
 * A string callback that forwards each composer text change to the view model unchanged.
 */
package me.quanebex.colorprism2.feature.chat

internal class ComposerChangedReference(
    private val receiver: ChatViewModel
) : (String) -> Unit {
    override operator fun invoke(text: String) {
        receiver.onComposerChanged(text)
    }
}
