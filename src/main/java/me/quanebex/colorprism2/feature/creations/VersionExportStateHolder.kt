/*
 * Runs one export of a single creation version through a repository and publishes its progress as
 * a UI state flow. Each of start, provideDestination and recover holds one mutex, sets the phase
 * to SAVING, then passes the repository's result to accept, which moves the state to
 * NEEDS_DESTINATION, SAVED or FAILED. A returned prompt is also stored in the state, and
 * provideDestination later reads its operation id from there. Receipts are accepted only when
 * their version id and SHA-256 match this version.
 */
package me.quanebex.colorprism2.feature.creations

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.ExportDestinationKind
import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.PlaybackAccess
import me.quanebex.colorprism2.creation.api.VersionExportDestinationPrompt
import me.quanebex.colorprism2.creation.api.VersionExportRepository
import me.quanebex.colorprism2.creation.api.VersionExportRequest
import me.quanebex.colorprism2.creation.api.VersionExportResult

class VersionExportStateHolder(
    private val version: CreationVersion,
    private val repository: VersionExportRepository,
    private val platformApiLevel: Int,
) {
    /**
     * Most transitions replace the whole state with a fresh instance, which clears any prompt,
     * receipt or failure left from the previous phase; only destinationSelectionCanceled copies
     * it.
     */
    private val mutableState = MutableStateFlow(VersionExportUiState())
    val state: StateFlow<VersionExportUiState> = mutableState.asStateFlow()
    /**
     * Stops two suspended repository calls from interleaving their state writes;
     * destinationSelectionCanceled does not take it.
     */
    private val operationMutex = Mutex()

    init {
        // A failed check throws IllegalArgumentException from the constructor, so no holder exists
        // for an unexportable version.
        require(platformApiLevel >= 26) {
            "Version export requires Android API 26 or newer"
        }
        require(version.durationMs > 0) { "An exportable version must have positive duration" }
        // Exactly 64 lowercase hex characters are required, so an uppercase digest is rejected.
        require(SHA256.matches(version.sha256)) { "An exportable version must have a SHA-256 identity" }
    }

    suspend fun start(access: PlaybackAccess): VersionExportDestinationPrompt? = operationMutex.withLock {
        val current = mutableState.value
        // A repeated start while saving or after saving is ignored; the idle, FAILED and
        // NEEDS_DESTINATION phases allow a restart.
        if (current.phase == VersionExportPhase.SAVING || current.phase == VersionExportPhase.SAVED) return@withLock null
        if (access.versionId != version.id || access.sha256 != version.sha256) {
            fail("export_artifact_changed", false)
            return@withLock null
        }
        // The MIME type comparison is exact, so "video/MP4" or a length of 0 is reported as
        // unsupported.
        if (access.contentLengthBytes <= 0 || access.mimeType != VIDEO_MP4) {
            fail("export_artifact_unsupported", false)
            return@withLock null
        }
        // SAVING is published before the suspending call, so observers see progress while it runs.
        mutableState.value = VersionExportUiState(phase = VersionExportPhase.SAVING)
        runRepositoryCall {
            repository.start(
                VersionExportRequest(
                    versionId = version.id,
                    sha256 = version.sha256,
                    contentLengthBytes = access.contentLengthBytes,
                    mimeType = access.mimeType,
                )
            )
        }
    }

    fun destinationSelectionCanceled() {
        val current = mutableState.value
        // The phase and prompt are kept, so provideDestination can still complete this prompt
        // later.
        if (current.phase == VersionExportPhase.NEEDS_DESTINATION && current.prompt != null) {
            mutableState.value = current.copy(destinationSelectionCanceled = true)
        }
    }

    suspend fun provideDestination(
        uri: String,
    ): VersionExportDestinationPrompt? = operationMutex.withLock {
        val prompt = mutableState.value.prompt ?: return@withLock null
        if (uri.isBlank()) {
            // A blank uri counts as a cancel, and the same prompt is returned so the caller can
            // show the picker again.
            destinationSelectionCanceled()
            return@withLock prompt
        }
        mutableState.value = VersionExportUiState(phase = VersionExportPhase.SAVING)
        runRepositoryCall { repository.provideDestination(prompt.operationId, uri) }
    }

    suspend fun recover(
        expectedOperationId: ExportOperationId? = null,
    ): VersionExportDestinationPrompt? = operationMutex.withLock {
        if (mutableState.value.phase == VersionExportPhase.SAVED) return@withLock null
        mutableState.value = VersionExportUiState(phase = VersionExportPhase.SAVING)
        val results = try {
            repository.recover()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            fail("export_recovery_failed", true)
            return@withLock null
        }
        // When several receipts match, lastOrNull takes the last one in the repository's order.
        val saved = results.filterIsInstance<VersionExportResult.Saved>()
        val savedForVersion = saved.lastOrNull {
            it.receipt.versionId == version.id && it.receipt.sha256 == version.sha256
        }
        if (savedForVersion != null) return@withLock accept(savedForVersion)
        // A receipt for this version with another hash means the artifact was replaced.
        val staleSaved = saved.any { it.receipt.versionId == version.id }
        // This point is reached only when no receipt matched both id and hash.
        if (staleSaved) {
            fail("export_artifact_changed", false)
            return@withLock null
        }
        // Only a single pending prompt matching the expected operation is resumed.
        val prompt = expectedOperationId?.let { operationId ->
            results.filterIsInstance<VersionExportResult.NeedsDestination>()
                .singleOrNull { it.prompt.operationId == operationId }
        }
        // Resuming follows the same API level 28 limit as accept; otherwise the state returns to
        // idle.
        if (prompt == null || platformApiLevel > 28) {
            mutableState.value = VersionExportUiState()
            return@withLock null
        }
        accept(prompt)
    }

    private suspend fun runRepositoryCall(
        call: suspend () -> VersionExportResult,
    ): VersionExportDestinationPrompt? = try {
        accept(call())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        fail("export_unavailable", true)
        null
    }

    private fun accept(result: VersionExportResult): VersionExportDestinationPrompt? = when (result) {
        is VersionExportResult.NeedsDestination -> {
            val prompt = result.prompt
            // For example, a valid document prompt on API level 29 ends in
            // export_destination_mismatch.
            if (
                platformApiLevel <= 28 &&
                prompt.destinationKind == ExportDestinationKind.USER_SELECTED_DOCUMENT &&
                prompt.mimeType == VIDEO_MP4
            ) {
                mutableState.value = VersionExportUiState(
                    phase = VersionExportPhase.NEEDS_DESTINATION,
                    prompt = prompt,
                )
                prompt
            } else {
                fail("export_destination_mismatch", false)
                null
            }
        }
        is VersionExportResult.Saved -> {
            if (result.receipt.versionId == version.id && result.receipt.sha256 == version.sha256) {
                mutableState.value = VersionExportUiState(
                    phase = VersionExportPhase.SAVED,
                    receipt = result.receipt,
                )
            } else {
                fail("export_artifact_changed", false)
            }
            null
        }
        is VersionExportResult.Failed -> {
            // The repository's own code and retry flag are passed on unchanged.
            fail(result.code, result.retryable)
            null
        }
    }

    /**
     * Only thrown exceptions (export_unavailable, export_recovery_failed) and repository failures
     * can be retryable; artifact and destination mismatches are always final.
     */
    private fun fail(code: String, retryable: Boolean) {
        mutableState.value = VersionExportUiState(
            phase = VersionExportPhase.FAILED,
            failureCode = code,
            retryable = retryable,
        )
    }

    private companion object {
        const val VIDEO_MP4 = "video/mp4"
        val SHA256 = Regex("^[a-f0-9]{64}$")
    }
}
