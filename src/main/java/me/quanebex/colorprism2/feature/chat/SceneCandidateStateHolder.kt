/*
 * Keeps the UI state of scene candidates for one project as a map from scene id to state,
 * published through a StateFlow. It reads from a local store and a remote repository. restore
 * shows the cached collection as Loading, then replaces it with the remote result, or falls back
 * to the cache if the remote call fails. select and redo act only on a scene that is Ready; they
 * call the repository and write Ready or Failed back. onRedoFailed records a failure reported
 * later for a redo job. Each call holds that scene's mutex, so calls for one scene run one at a
 * time while other scenes proceed independently.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneCandidateKind
import me.quanebex.colorprism2.creation.api.SceneCandidateRedoRequest
import me.quanebex.colorprism2.creation.api.SceneCandidateRepository
import me.quanebex.colorprism2.creation.api.SceneCandidateSelectionRequest
import me.quanebex.colorprism2.creation.api.SceneCandidateStore
import me.quanebex.colorprism2.creation.api.SceneId

class SceneCandidateStateHolder(
    projectId: String,
    private val repository: SceneCandidateRepository,
    private val store: SceneCandidateStore,
) {
    init {
        // A blank project id throws IllegalArgumentException when the holder is constructed.
        require(projectId.isNotBlank())
    }

    private val projectId = ProjectId(projectId)
    /**
     * A scene id that is missing from this map has not been restored yet.
     */
    private val mutableState = MutableStateFlow<Map<String, SceneCandidateUiState>>(emptyMap())

    val state: StateFlow<Map<String, SceneCandidateUiState>> = mutableState.asStateFlow()

    // One lock per scene so concurrent operations on the same scene are serialized.
    private val sceneLocks = mutableMapOf<String, Mutex>()

    suspend fun restore(sceneId: SceneId, kind: SceneCandidateKind) {
        sceneLock(sceneId).withLock {
            // This is null when nothing is stored, and the Loading state then carries no data.
            val cached = store.load(projectId.value, sceneId, kind)
            set(
                sceneId,
                SceneCandidateUiState.Loading(cached)
            )

            // A remote failure with a cache present drops the failure reason and shows the cached
            // collection as Ready.
            when (val remote = repository.list(projectId, sceneId, kind)) {
                is CreationResult.Success -> {
                    // The remote result overwrites the cache, so the next restore starts Loading
                    // from it.
                    store.save(remote.value)
                    set(sceneId, SceneCandidateUiState.Ready(remote.value))
                }

                is CreationResult.Failure -> if (cached != null) {
                    set(sceneId, SceneCandidateUiState.Ready(cached))
                } else {
                    set(
                        sceneId,
                        SceneCandidateUiState.Failed(
                            reason = remote.reason,
                            cached = null
                        )
                    )
                }
            }
        }
    }

    suspend fun select(
        sceneId: String,
        candidateId: String,
        expectedRevision: Long,
        clientOperationId: String,
    ): Long? {
        return sceneLock(SceneId(sceneId)).withLock {
            // This returns null without calling the repository when the scene is missing, Loading
            // or Failed. After any failure, restore must succeed again before select can run.
            val current = state.value[sceneId] as? SceneCandidateUiState.Ready?: return@withLock null
            val candidate = current.collection.candidates.firstOrNull {
                it.id == candidateId
            } ?: return@withLock null

            when (
                val result = repository.select(
                    SceneCandidateSelectionRequest(
                        candidateId = candidateId,
                        expectedRevision = expectedRevision,
                        clientOperationId = clientOperationId
                    )
                )
            ) {
                is CreationResult.Failure -> {
                    set(sceneId, SceneCandidateUiState.Failed(result.reason, current.collection))
                    // The Failed state keeps the last Ready collection so it can still be shown.
                    null
                }

                is CreationResult.Success -> {
                    // The selection is applied locally using the candidate's kind instead of
                    // listing again. The saved copy then matches what is shown.
                    val updated = current.collection.withSelection(
                        candidateId = candidateId,
                        kind = candidate.kind
                    )
                    store.save(updated)
                    set(sceneId, SceneCandidateUiState.Ready(updated))
                    // The revision comes from the repository result, not from the local
                    // collection.
                    result.value.revision
                }
            }
        }
    }

    suspend fun redo(
        sceneId: String,
        quoteId: String,
        expectedRevision: Long,
        clientOperationId: String,
    ): JobId? {
        return sceneLock(SceneId(sceneId)).withLock {
            // quoteId is passed through unchecked; only the Ready state is required.
            val current = state.value[sceneId] as? SceneCandidateUiState.Ready ?: return@withLock null

            when (
                val result = repository.redo(
                    SceneCandidateRedoRequest(
                        projectId = projectId,
                        sceneId = SceneId(sceneId),
                        quoteId = quoteId,
                        expectedRevision = expectedRevision,
                        clientOperationId = clientOperationId
                    )
                )
            ) {
                is CreationResult.Failure -> {
                    set(sceneId, SceneCandidateUiState.Failed(result.reason, current.collection))
                    null
                }

                is CreationResult.Success -> {
                    // Success only records the job id and clears any earlier redo failure; the
                    // collection is unchanged and not saved to the store.
                    val jobId = result.value.jobId
                    set(
                        sceneId,
                        current.copy(
                            redoJobId = jobId,
                            redoFailure = null
                        )
                    )
                    jobId
                }
            }
        }
    }

    suspend fun onRedoFailed(sceneId: String, reason: CreationFailure) {
        sceneLock(SceneId(sceneId)).withLock {
            // A report for a scene that is no longer Ready, for example after a failed select, is
            // ignored.
            val current = state.value[sceneId] as? SceneCandidateUiState.Ready ?: return@withLock
            set(
                sceneId,
                current.copy(redoJobId = null, redoFailure = reason)
            )
        }
    }

    private fun sceneLock(sceneId: SceneId): Mutex {
        // Each scene id gets one Mutex on first use, which is kept for the life of the holder.
        return sceneLocks.getOrPut(sceneId.value) { Mutex() }
    }

    private fun set(sceneId: SceneId, value: SceneCandidateUiState) {
        set(sceneId.value, value)
    }

    private fun set(sceneId: String, value: SceneCandidateUiState) {
        // Replaces only this scene's entry in a new map, leaving the other scenes' states
        // unchanged.
        mutableState.value = mutableState.value + (sceneId to value)
    }
}
