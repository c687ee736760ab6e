/*
 * Holds an immutable snapshot of one version's playback: identity and duration fixed at creation,
 * then access, position, play intent, loading, refresh flag and last failure, replaced through
 * copy.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.PlaybackAccess
import me.quanebex.colorprism2.creation.api.VersionId

internal data class PlaybackUiState(
    val versionId: VersionId,
    val sha256: String,
    val durationMillis: Long,
    val access: PlaybackAccess? = null,
    val positionMillis: Long = 0L,
    val playWhenReady: Boolean = false,
    val isLoading: Boolean = false,
    val automaticCredentialRefreshUsed: Boolean = false,
    val failure: CreationFailure? = null
)
