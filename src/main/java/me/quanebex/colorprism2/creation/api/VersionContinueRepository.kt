package me.quanebex.colorprism2.creation.api

/**
 * Declares one suspending call to continue a project from a version.
 */
interface VersionContinueRepository {
    suspend fun continueFromVersion(
        request: VersionContinueRequest,
    ): CreationResult<VersionContinueResult>
}
