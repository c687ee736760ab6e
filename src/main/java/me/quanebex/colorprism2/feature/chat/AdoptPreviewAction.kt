/*
 * Binds one draft scene to the onAdoptPreview callback as a no-argument function that forwards
 * that scene when invoked.
 */
package me.quanebex.colorprism2.feature.chat

internal class AdoptPreviewAction(
    private val onAdoptPreview: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onAdoptPreview(scene)
    }
}
