/*
 * Points a project's composer draft at one version and publishes the progress as a StateFlow.
 * prepareFeedback loads the draft, keeps its text, swaps in the version reference and saves it. A
 * mutex allows one call at a time. State goes to saving, then back to idle or to a storage
 * failure.
 */
package me.quanebex.colorprism2.feature.creations

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

import me.quanebex.colorprism2.creation.api.ComposerDraft
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId

class VersionFeedbackStateHolder(
    private val projectId: ProjectId,
    private val versionId: VersionId,
    private val store: ComposerDraftStore,
) {
    private val mutableState = MutableStateFlow(VersionFeedbackState())
    val state: StateFlow<VersionFeedbackState> = mutableState.asStateFlow()
    private val saveMutex = Mutex()

    suspend fun prepareFeedback(): Boolean {
        // tryLock never suspends, so an overlapping call returns false at once and leaves the
        // state alone.
        if (!saveMutex.tryLock()) return false
        mutableState.value = VersionFeedbackState(isSaving = true)
        return try {
            val existing = store.load(projectId)
            // Passes when there is no draft or its project matches; a mismatch throws, and the
            // generic catch reports it as STORAGE_UNAVAILABLE.
            require(existing?.projectId?.let { it == projectId } != false) {
                "Composer draft belongs to another project"
            }
            // Any existing text is kept, or empty when there is no draft.
            val draft = ComposerDraft(
                projectId,
                existing?.text.orEmpty(),
                MessageReference.Version(versionId),
            )
            store.save(draft)
            mutableState.value = VersionFeedbackState()
            true
        } catch (cause: CancellationException) {
            mutableState.value = VersionFeedbackState()
            throw cause
        } catch (_: Exception) {
            mutableState.value = VersionFeedbackState(
                failure = VersionFeedbackFailure.STORAGE_UNAVAILABLE,
            )
            false
        } finally {
            // Runs on every path after locking, so later calls can take the mutex.
            saveMutex.unlock()
        }
    }
}
