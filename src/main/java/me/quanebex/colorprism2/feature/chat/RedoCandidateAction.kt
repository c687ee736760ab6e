/*
 * Stores a draft scene and calls onRedoCandidate with it whenever this no-argument function is
 * invoked.
 */
package me.quanebex.colorprism2.feature.chat

internal class RedoCandidateAction(
    private val onRedoCandidate: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onRedoCandidate(scene)
    }
}
