/*
 * Suspending operations that load, start, edit, quote and export cut revisions for a version, each
 * returning a CreationResult.
 */
package me.quanebex.colorprism2.creation.api

/**
 * Creation-side cut revision API.
 */
interface CutRevisionRepository {
    suspend fun loadLatest(versionId: VersionId): CreationResult<CutRevision>
    suspend fun initialize(versionId: VersionId): CreationResult<CutRevision>
    /**
     * The expected revision is passed with the new items, so a request can be tied to the revision
     * it was built from.
     */
    suspend fun create(
        versionId: VersionId,
        expectedRevision: Long,
        items: List<CutItem>,
    ): CreationResult<CutRevision>

    suspend fun requestExportQuote(cutRevision: CutRevision): CreationResult<CutExportQuote>
    /**
     * The request carries a quote id and the expected cut hash, which links an export to a quote
     * from requestExportQuote.
     */
    suspend fun submitExport(request: CutRevisionSubmitRequest): CreationResult<CreationJob>
    suspend fun adaptToCurrentTakes(
        versionId: VersionId,
        expectedRevision: Long,
    ): CreationResult<CutRevision>
}
