/*
 * Suspending contract that requests a quote for a scene at an expected revision, grants asset
 * consent against a quote id and fetches a preview, each wrapped in CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface PreviewRepository {
    suspend fun requestQuote(
        projectId: String,
        sceneId: String,
        expectedRevision: Long
    ): CreationResult<PreviewQuote>

    suspend fun grantPreviewConsent(
        projectId: String,
        assetIds: List<String>,
        quoteId: String
    ): CreationResult<Unit>

    suspend fun getPreview(previewId: String): CreationResult<PreviewArtifact>
}
