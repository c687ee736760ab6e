package me.quanebex.colorprism2.creation.core.upload

import me.quanebex.colorprism2.creation.core.repository.RemoteCreationResult

interface ProjectAssetUploadRemote : UploadTransferRemote {
    suspend fun createProjectConsent(
        projectId: String,
        clientAssetIds: List<String>,
        purposes: List<String>,
        policyVersion: String,
        idempotencyKey: String,
    ): RemoteCreationResult<RemoteConsentGrant>

    /**
     * Takes a consent grant id, so consent must be created before this call.
     */
    suspend fun createProjectUploadSession(
        projectId: String,
        asset: ProjectAssetUploadItemCheckpoint,
        consentGrantId: String,
        idempotencyKey: String,
    ): RemoteCreationResult<RemoteUploadSession>

    suspend fun addProjectAsset(
        projectId: String,
        assetId: String,
        expectedRevision: Long,
        idempotencyKey: String,
    ): RemoteCreationResult<RemoteProjectRevision>
}
