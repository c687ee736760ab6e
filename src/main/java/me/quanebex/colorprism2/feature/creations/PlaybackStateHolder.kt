/*
 * Tracks playback of one creation version and turns session credentials from the repository into
 * resume requests for a player. Each change replaces the whole PlaybackUiState in a
 * MutableStateFlow, which callers see only through the read-only state. start and
 * refreshExpiredCredential set loading and then go through acquireCredential and accept. Those
 * either store the access and return a request built from the current position, or record a
 * failure and return null. checkpoint records position in between, and onPlaybackHealthy re-arms
 * the single automatic refresh.
 */
package me.quanebex.colorprism2.feature.creations

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.PlaybackAccess
import me.quanebex.colorprism2.creation.api.PlaybackRepository

internal class PlaybackStateHolder(
    private val version: CreationVersion,
    private val repository: PlaybackRepository
) {
    private val mutableState = MutableStateFlow(
        PlaybackUiState(
            versionId = version.id,
            sha256 = version.sha256,
            durationMillis = version.durationMs
        )
    )
    val state: StateFlow<PlaybackUiState> = mutableState.asStateFlow()

    init {
        // The constructor throws IllegalArgumentException here for a zero or negative duration, so
        // checkpoint always has a valid upper bound.
        require(version.durationMs > 0) { "A playable version must have positive duration" }
        // Only exactly 64 lowercase hex characters pass, so an uppercase digest is rejected.
        require(SHA256.matches(version.sha256)) { "A playable version must have a SHA-256 identity" }
    }

    /**
     * Clearing the refresh flag and the failure means every fresh start gets one automatic refresh
     * again.
     */
    suspend fun start(playWhenReady: Boolean): PlaybackResumeRequest? {
        mutableState.value = mutableState.value.copy(
            playWhenReady = playWhenReady,
            isLoading = true,
            failure = null,
            automaticCredentialRefreshUsed = false
        )
        return acquireCredential()
    }

    fun checkpoint(positionMillis: Long, playWhenReady: Boolean) {
        // The position is clamped to 0..durationMs, so -500 becomes 0, and 90000 becomes 60000 for
        // a 60000 ms version.
        mutableState.value = mutableState.value.copy(
            positionMillis = positionMillis.coerceIn(0L, version.durationMs),
            playWhenReady = playWhenReady
        )
    }

    /**
     * Makes no network call; it reuses the stored URL with the last checkpointed position and
     * returns null until some access was accepted.
     */
    fun resumeAfterNetworkInterruption(): PlaybackResumeRequest? {
        return currentResumeRequest()
    }

    suspend fun refreshExpiredCredential(): PlaybackResumeRequest? {
        val current = mutableState.value
        // Only one automatic refresh is allowed until playback is reported healthy again.
        if (current.automaticCredentialRefreshUsed) {
            // A second expiry before onPlaybackHealthy only records this failure without calling
            // the repository, and the old access stays in state.
            mutableState.value = current.copy(
                failure = CreationFailure.Rejected(
                    code = "playback_access_expired",
                    requestId = current.access?.requestId,
                    userAction = "retry_playback"
                )
            )
            return null
        }
        // The flag is set before the call, so a refresh that fails still uses up the one allowed.
        mutableState.value = current.copy(
            isLoading = true,
            automaticCredentialRefreshUsed = true,
            failure = null
        )
        return acquireCredential()
    }

    /**
     * Leaves isLoading and access untouched.
     */
    fun onPlaybackHealthy() {
        mutableState.value = mutableState.value.copy(
            automaticCredentialRefreshUsed = false,
            failure = null
        )
    }

    private suspend fun acquireCredential(): PlaybackResumeRequest? {
        return when (val result = repository.createSession(version.id)) {
            is CreationResult.Success -> accept(result.value)
            is CreationResult.Failure -> {
                // A failed session keeps any earlier access, so resumeAfterNetworkInterruption can
                // still build a request from it.
                mutableState.value = mutableState.value.copy(isLoading = false, failure = result.reason)
                null
            }
        }
    }

    private fun accept(access: PlaybackAccess): PlaybackResumeRequest? {
        val rejection: CreationFailure? = when {
            // The identity check comes first, so access for another version that also lacks range
            // support reports playback_artifact_changed.
            access.versionId != version.id || access.sha256 != version.sha256 ->
                CreationFailure.Rejected(
                    code = "playback_artifact_changed",
                    requestId = access.requestId,
                    userAction = "refresh_version"
                )

            !access.rangeSupported ->
                CreationFailure.Rejected(
                    code = "playback_range_unsupported",
                    requestId = access.requestId,
                    userAction = "retry_later"
                )

            else -> null
        }
        // Rejected access is never stored; the previously accepted access, if any, remains.
        if (rejection != null) {
            mutableState.value = mutableState.value.copy(isLoading = false, failure = rejection)
            return null
        }
        mutableState.value = mutableState.value.copy(access = access, isLoading = false, failure = null)
        return currentResumeRequest()
    }

    private fun currentResumeRequest(): PlaybackResumeRequest? {
        val current = mutableState.value
        // Null until accept has stored access.
        val access = current.access ?: return null
        return PlaybackResumeRequest(
            versionId = current.versionId,
            sha256 = current.sha256,
            url = access.url,
            positionMillis = current.positionMillis,
            playWhenReady = current.playWhenReady
        )
    }

    private companion object {
        val SHA256 = Regex("^[a-f0-9]{64}$")
    }
}
