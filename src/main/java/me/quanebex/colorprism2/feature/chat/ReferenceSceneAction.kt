/*
 * Closes over one draft scene so that invoking this function calls onReference with exactly that
 * scene.
 */
package me.quanebex.colorprism2.feature.chat

internal class ReferenceSceneAction(
    private val onReference: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onReference(scene)
    }
}
