/*
 * Fixes the draft scene for onSelectCandidate, so callers pass only a candidate id and both reach
 * the callback.
 */
package me.quanebex.colorprism2.feature.chat

internal class SelectCandidateAction(
    private val onSelectCandidate: (me.quanebex.colorprism2.creation.api.DraftScene, String) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : (String) -> Unit {
    override fun invoke(candidateId: String) {
        onSelectCandidate(scene, candidateId)
    }
}
