/*
 * Submits remote analysis jobs for asset ids in a scope and fetches jobs by id. By default, retry
 * is a plain submit that ignores retryAssetIds.
 */
package me.quanebex.colorprism2.photo.api.tagging

interface RemotePhotoAnalysisGateway {
    val modelVersion: String
    suspend fun submit(scopeId: String, assetIds: List<String>, operationId: String): RemotePhotoAnalysisJob
    suspend fun retry(
        scopeId: String,
        assetIds: List<String>,
        operationId: String,
        retryAssetIds: List<String>,
    ): RemotePhotoAnalysisJob = submit(scopeId, assetIds, operationId)

    suspend fun get(jobId: String): RemotePhotoAnalysisJob
}
