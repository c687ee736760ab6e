/*
 * Binds a draft scene to onMoveScene so callers supply only the direction, which is forwarded
 * unchecked.
 */
package me.quanebex.colorprism2.feature.chat

internal class MoveSceneAction(
    private val onMoveScene: (me.quanebex.colorprism2.creation.api.DraftScene, Int) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : (Int) -> Unit {
    override fun invoke(direction: Int) {
        onMoveScene(scene, direction)
    }
}
