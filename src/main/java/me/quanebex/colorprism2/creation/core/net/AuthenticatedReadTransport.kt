package me.quanebex.colorprism2.creation.core.net

/** Performs authenticated reads of relative paths without exposing arbitrary public HTTP. */
interface AuthenticatedReadTransport {
    /**
     * Takes only paths relative to the configured base, never absolute URLs.
     */
    suspend fun get(relativePath: String): HttpOutcome
}
