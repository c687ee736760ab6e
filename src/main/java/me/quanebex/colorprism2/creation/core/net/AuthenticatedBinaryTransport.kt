package me.quanebex.colorprism2.creation.core.net

import java.io.InputStream

/**
 * Uploads callback-owned binary content through the authenticated bearer, without exposing
 * arbitrary public HTTP.
 */
interface AuthenticatedBinaryTransport {
    /**
     * Content is opened through a suspend factory rather than handed over as an open stream.
     * sha256 and sizeBytes describe that content.
     */
    suspend fun putBinary(
        relativePath: String,
        sha256: String,
        sizeBytes: Long,
        openContent: suspend () -> InputStream?,
    ): HttpOutcome
}
