/*
 * Names a version and where to resume its playback: its SHA-256, URL, position in milliseconds,
 * and whether to start playing.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.VersionId

internal data class PlaybackResumeRequest(
    val versionId: VersionId,
    val sha256: String,
    val url: String,
    val positionMillis: Long,
    val playWhenReady: Boolean,
)
