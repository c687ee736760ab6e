/*
 * A version edit takes two suspending steps: quote a window against an expected source hash, then
 * submit a job.
 */
package me.quanebex.colorprism2.creation.api

interface VersionEditRepository {
    suspend fun requestQuote(
        versionId: VersionId,
        expectedVersionSha256: String,
        windowInMillis: Long,
        windowOutMillis: Long,
    ): CreationResult<VersionEditQuote>

    /**
     * The request repeats the quote id, version, hash and window.
     */
    suspend fun submit(request: VersionEditSubmitRequest): CreationResult<CreationJob>
}
