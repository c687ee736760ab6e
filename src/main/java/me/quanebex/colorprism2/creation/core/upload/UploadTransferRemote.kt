/*
 * Declares the remote calls for moving upload content: looking up a session, creating a generation
 * within it, sending content for that generation and completing it, each answered through a
 * RemoteCreationResult.
 */
package me.quanebex.colorprism2.creation.core.upload

import java.io.InputStream

import me.quanebex.colorprism2.creation.core.repository.RemoteCreationResult

interface UploadTransferRemote {
    suspend fun getUploadSession(uploadSessionId: String): RemoteCreationResult<RemoteUploadSession>
    suspend fun createGeneration(
        uploadSessionId: String,
        expectedCurrentGenerationId: String?,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteUploadGeneration>

    /**
     * Content comes as a suspend factory rather than an open stream, so the implementation decides
     * when the stream is opened.
     */
    suspend fun putContent(
        uploadSessionId: String,
        generationId: String,
        sha256: String,
        sizeBytes: Long,
        openContent: suspend () -> InputStream
    ): RemoteCreationResult<RemoteUploadGeneration>

    /**
     * Repeats the sha256 and sizeBytes given to putContent, together with the objectVersion, under
     * a fresh idempotency key.
     */
    suspend fun completeUpload(
        uploadSessionId: String,
        generationId: String,
        objectVersion: String,
        sha256: String,
        sizeBytes: Long,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteCompletedUpload>
}
