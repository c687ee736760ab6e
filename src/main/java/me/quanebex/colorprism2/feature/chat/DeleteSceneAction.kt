/*
 * Pairs a draft scene with onDeleteScene; each invocation calls the callback with the scene fixed
 * at construction.
 */
package me.quanebex.colorprism2.feature.chat

internal class DeleteSceneAction(
    private val onDeleteScene: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onDeleteScene(scene)
    }
}
