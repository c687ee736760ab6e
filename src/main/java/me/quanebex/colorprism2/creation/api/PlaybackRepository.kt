/*
 * Suspending contract that returns playback access for one version, wrapped in a CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface PlaybackRepository {
    suspend fun createSession(versionId: VersionId): CreationResult<PlaybackAccess>
}
