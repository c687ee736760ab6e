/*
 * Fetches a preview artifact's image bytes, returned wrapped in a CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface PreviewMediaResolver {
    suspend fun load(artifact: PreviewArtifact): CreationResult<ByteArray>
}
