/*
 * Adapts onRequestPreview to a zero-argument function by supplying the draft scene given at
 * construction.
 */
package me.quanebex.colorprism2.feature.chat

internal class RequestPreviewAction(
    private val onRequestPreview: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onRequestPreview(scene)
    }
}
