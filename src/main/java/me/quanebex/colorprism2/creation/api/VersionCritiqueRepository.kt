/*
 * Suspending calls to quote, start and fetch a version critique, each tied to an expected version
 * hash and returning CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface VersionCritiqueRepository {
    suspend fun requestQuote(
        versionId: VersionId,
        expectedVersionSha256: String,
    ): CreationResult<VersionCritiqueQuote>

    suspend fun confirmAndStart(request: VersionCritiqueStartRequest): CreationResult<CreationJob>

    suspend fun getCritique(
        versionId: VersionId,
        expectedVersionSha256: String,
    ): CreationResult<VersionCritique>
}
