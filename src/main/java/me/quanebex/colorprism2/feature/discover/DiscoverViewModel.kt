package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.FavoriteIdea
import me.quanebex.colorprism2.creation.api.FavoriteIdeaPage
import me.quanebex.colorprism2.creation.api.FavoriteStoryPage
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaPage
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.StoryCatalogPage
import me.quanebex.colorprism2.creation.api.StoryDetail
import me.quanebex.colorprism2.creation.api.StorySummary
import me.quanebex.colorprism2.creation.api.mediaCardsCoverFirst
import me.quanebex.colorprism2.creation.api.selectedCoverCardId

private const val STORY_MATERIAL_RATIONALE = "根据这组照片整理的故事素材"

internal fun IdeaMediaContent.matches(
    reference: IdeaMediaReference
): Boolean = when {
    // Only the listed content/reference pairs can match. Any other pairing, such as a remote video
    // against catalog media, is false.
    this is IdeaMediaContent.BundledPreview && reference is IdeaMediaReference.CuratedPreview -> (
        previewKey == reference.previewKey &&
            mediaType == reference.mediaType
    )
    this is IdeaMediaContent.RemoteImage && reference is IdeaMediaReference.PrivateAsset ->
        assetId == reference.assetId
    // Catalog images carry a synthesized asset id of the form "catalog:<storyId>:<cardId>". This
    // string and the one built for catalog media must stay identical or the match fails.
    this is IdeaMediaContent.RemoteImage && reference is IdeaMediaReference.CatalogMedia ->
        assetId == "catalog:${reference.storyId}:${reference.cardId}"
    this is IdeaMediaContent.RemoteVideo && reference is IdeaMediaReference.PrivateAsset ->
        assetId == reference.assetId
    else -> false
}

/**
 * The catalog page is always reported as the last page, so callers never request a next page
 * through this mapping.
 */
internal fun CreationResult<StoryCatalogPage>.mapStoryPage(): CreationResult<IdeaPage> = when (this) {
    is CreationResult.Success -> CreationResult.Success(
        IdeaPage(
            items = value.items.map { summary -> summary.toIdea() },
            nextCursor = null
        )
    )
    is CreationResult.Failure -> this
}

internal fun CreationResult<StoryDetail>.mapStoryDetail(): CreationResult<Idea> = when (this) {
    is CreationResult.Success -> CreationResult.Success(value.toIdea())
    is CreationResult.Failure -> this
}

private fun FavoriteStoryPage.toFavoriteIdeaPage(): CreationResult<FavoriteIdeaPage> =
    CreationResult.Success(
        FavoriteIdeaPage(
            items = items.map { favorite ->
                FavoriteIdea(favorite.story.toIdea(), favorite.favoritedAt)
            },
            nextCursor = nextCursor
        )
    )

/**
 * Only a Rejected failure with exactly this code qualifies. Other failures return false.
 */
internal fun CreationFailure.isUnsupportedStoryFavorites(): Boolean =
    this is CreationFailure.Rejected && code == "unsupported_story_favorites"

private fun StorySummary.toIdea(): Idea = Idea(
    id = IdeaId(id.value),
    sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
    attributionKey = "story_catalog",
    title = title,
    captureLabel = "$mediaCount 项素材",
    reason = STORY_MATERIAL_RATIONALE,
    imageReferences = coverMediaUrl?.let { url ->
        listOf(
            IdeaMediaReference.CatalogMedia(
                storyId = id,
                cardId = selectedCoverCardId ?: "cover",
                downloadUrl = url,
                mediaType = IdeaMediaType.IMAGE,
                mimeType = "image/*"
            )
        )
    }.orEmpty(),
    analysisVersion = "story_catalog.v1"
)

private fun StoryDetail.toIdea(): Idea {
    val orderedMedia = mediaCardsCoverFirst()
    val coverId = orderedMedia.firstOrNull()?.id
    return Idea(
        id = IdeaId(id.value),
        sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
        attributionKey = "story_catalog",
        title = title,
        captureLabel = "${cards.count { card -> card.available }} 项素材",
        reason = STORY_MATERIAL_RATIONALE,
        mediaCardIds = cards.map { card -> card.id },
        imageReferences = orderedMedia.mapNotNull { card ->
            val downloadUrl = if (card.id == coverId) coverMediaUrl ?: card.mediaUrl else card.mediaUrl
            downloadUrl?.let { url ->
                IdeaMediaReference.CatalogMedia(
                    storyId = id,
                    cardId = card.id,
                    downloadUrl = url,
                    mediaType = card.mediaType.toIdeaMediaType(),
                    mimeType = card.mediaType ?: "unknown"
                )
            }
        },
        analysisVersion = "story_catalog.v1"
    )
}

/**
 * The null check comes first so the later startsWith calls run on a non-null string. The HEIC/HEIF
 * prefixes have to be tested before the generic "image/" prefix.
 */
private fun String?.toIdeaMediaType(): IdeaMediaType = when {
    this == null -> IdeaMediaType.UNKNOWN
    // HEIC/HEIF images are treated as motion photos.
    startsWith("image/heic") || startsWith("image/heif") -> IdeaMediaType.MOTION_PHOTO
    startsWith("image/") -> IdeaMediaType.IMAGE
    startsWith("video/") -> IdeaMediaType.VIDEO
    else -> IdeaMediaType.UNKNOWN
}
