/*
 * Declares the remote calls behind an album upload, on top of the inherited transfer calls:
 * opening a creation session from an origin, recording consent for client asset ids, opening a
 * per-asset upload session under a consent grant id, and attaching assets to a session. Every call
 * suspends, takes an idempotency key and answers with a RemoteCreationResult.
 */
package me.quanebex.colorprism2.creation.core.upload

import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.creation.core.repository.RemoteCreationResult

interface AlbumUploadRemote : UploadTransferRemote {
    suspend fun createSession(
        origin: AlbumUploadOrigin,
        originId: String,
        idempotencyKey: String,
    ): RemoteCreationResult<RemoteCreationSession>

    suspend fun createUploadSession(
        sessionId: String,
        asset: AlbumUploadAssetCheckpoint,
        consentGrantId: String,
        idempotencyKey: String,
    ): RemoteCreationResult<RemoteUploadSession>

    suspend fun createConsent(
        sessionId: String,
        clientAssetIds: List<String>,
        purposes: List<String>,
        policyVersion: String,
        idempotencyKey: String,
    ): RemoteCreationResult<RemoteConsentGrant>

    /**
     * Sends the session version the caller expects along with the asset ids, and answers with the
     * session.
     */
    suspend fun attachSessionAssets(
        sessionId: String,
        expectedVersion: Long,
        clientAssetIds: List<String>,
        idempotencyKey: String,
    ): RemoteCreationResult<RemoteCreationSession>
}
