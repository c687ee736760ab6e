/*
 * Fetches a preview artifact's thumbnail bytes through the injected media resolver.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.PreviewArtifact
import me.quanebex.colorprism2.creation.api.PreviewMediaResolver

class PreviewThumbnailLoader(
    private val resolver: PreviewMediaResolver,
) {
    /**
     * Only a Success result yields bytes; every other result becomes null, so callers cannot tell
     * failure kinds apart.
     */
    suspend fun load(artifact: PreviewArtifact): ByteArray? =
        (resolver.load(artifact) as? CreationResult.Success)?.value
}
