/*
 * A no-argument function object that clears the view model's reference when called.
 */
package me.quanebex.colorprism2.feature.chat

internal class ClearReferenceReference(
    private val receiver: ChatViewModel
) : () -> Unit {
    override operator fun invoke() {
        receiver.clearReference()
    }
}
