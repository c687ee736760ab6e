/*
 * Wraps onEditScene with a stored draft scene, turning it into a zero-argument function that
 * supplies that scene.
 */
package me.quanebex.colorprism2.feature.chat

internal class EditSceneAction(
    private val onEditScene: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onEditScene(scene)
    }
}
