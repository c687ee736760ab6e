/*
 * Resolves a cover image for a creation card. It prefers the selected version's stored cover and
 * otherwise falls back to the first usable image media of the card's catalog story, fetched
 * through the idea repository and media resolver. Every missing id, failed lookup or unsupported
 * media ends in Unavailable instead of an error. Once a card has a version id, the story path is
 * never tried, even when the version cover cannot be loaded.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.VersionCoverRepository

class CreationCoverLoader(
    private val ideas: IdeaRepository,
    private val mediaResolver: IdeaMediaResolver,
    private val versionCovers: VersionCoverRepository? = null,
) {
    suspend fun load(card: CreationCardModel): CreationCoverState {
        // A present version id decides the result here. With no versionCovers repository, the null
        // branch below returns Unavailable.
        card.versionId?.let { versionId ->
            return when (val cover = versionCovers?.load(versionId)) {
                is CreationResult.Success -> CreationCoverState.Ready(
                    assetId = "version:${versionId.value}:${cover.value.policyVersion}",
                    bytes = cover.value.bytes,
                )
                is CreationResult.Failure -> CreationCoverState.Unavailable
                null -> CreationCoverState.Unavailable
            }
        }
        val storyId = card.coverStoryId ?: return CreationCoverState.Unavailable
        return load(storyId)
    }

    suspend fun load(storyId: String): CreationCoverState {
        // Only ids that start with "story-" and are at most 128 characters reach the repository.
        // Anything else is rejected up front.
        if (!storyId.startsWith("story-") || storyId.length > MAX_STORY_ID_LENGTH) {
            return CreationCoverState.Unavailable
        }
        val story = when (val loaded = ideas.getIdea(IdeaId(storyId))) {
            is CreationResult.Success -> loaded.value
            is CreationResult.Failure -> return CreationCoverState.Unavailable
        }
        // The order of mediaReferences matters: the first reference that is not read-only and is
        // an IMAGE or MOTION_PHOTO wins. Later matches are ignored.
        val media = story.mediaReferences.firstOrNull { reference ->
            !reference.isReadOnly && reference.mediaType in COVER_MEDIA_TYPES
        } ?: return CreationCoverState.Unavailable
        return when (val resolved = mediaResolver.resolve(media)) {
            is CreationResult.Success -> when (val content = resolved.value) {
                is IdeaMediaContent.RemoteImage -> CreationCoverState.Ready(
                    assetId = content.assetId,
                    bytes = content.bytes,
                )
                is IdeaMediaContent.RemoteVideo,
                is IdeaMediaContent.BundledPreview -> CreationCoverState.Unavailable
            }
            is CreationResult.Failure -> CreationCoverState.Unavailable
        }
    }

    private companion object {
        const val MAX_STORY_ID_LENGTH = 128
        val COVER_MEDIA_TYPES = setOf(IdeaMediaType.IMAGE, IdeaMediaType.MOTION_PHOTO)
    }
}
