/*
 * Asks the candidate state holder to restore the clip-kind candidates of one draft scene,
 * identified by its id, each time it is invoked.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope

import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.SceneCandidateKind

private class ChatScreenCandidateRestore(
    private val candidateStateHolder: SceneCandidateStateHolder,
    private val scene: DraftScene
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        candidateStateHolder.restore(scene.id, SceneCandidateKind.CLIP)
    }
}
