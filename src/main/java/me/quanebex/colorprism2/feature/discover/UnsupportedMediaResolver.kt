/*
 * Supplies an IdeaMediaResolver that resolves nothing: every media reference, whatever it holds,
 * ends in a failure result.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver

/**
 * Resolver that rejects every media reference as unsupported.
 */
internal object UnsupportedMediaResolver : IdeaMediaResolver {
    /**
     * Never reads reference and never suspends; it always returns a Rejected failure carrying
     * unsupported_media_reference and two null values.
     */
    override suspend fun resolve(reference: IdeaMediaReference): CreationResult<IdeaMediaContent> =
        CreationResult.Failure(
            CreationFailure.Rejected("unsupported_media_reference", null, null)
        )
}
