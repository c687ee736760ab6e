package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.StoryDetail
import me.quanebex.colorprism2.creation.api.StorySummary
import me.quanebex.colorprism2.creation.api.mediaCardsCoverFirst
import me.quanebex.colorprism2.creation.api.selectedCoverCardId

private fun StorySummary.toIdea(): Idea = Idea(
    id = IdeaId(id),
    sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
    sourceId = "story_catalog",
    title = title,
    summary = "$mediaCount 项素材",
    description = "来自 COLORPRISM_DATA_ROOT 的故事素材目录",
    mediaRefs = coverMediaUrl?.let {
        // At most one reference, for the cover. The card ID falls back to "cover" when none is
        // selected.
        listOf(
            IdeaMediaReference.CatalogMedia(
                storyId = id,
                cardId = selectedCoverCardId ?: "cover",
                urlPath = it,
                mediaType = IdeaMediaType.IMAGE,
                mediaMimeType = "image/*",
            )
        )
    }.orEmpty(),
    metadataSchemaVersion = "story_catalog.v1",
)

private fun StoryDetail.toIdea(): Idea {
    // The local cards list shadows the property, and its first entry is treated as the cover. The
    // summary and storyCardIds below use the full this.cards list instead.
    val cards = mediaCardsCoverFirst()
    val coverCardId = cards.firstOrNull()?.id
    return Idea(
        id = IdeaId(id),
        sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
        sourceId = "story_catalog",
        title = title,
        summary = "${this.cards.count { it.available }} 项素材",
        description = "来自 COLORPRISM_DATA_ROOT 的故事素材目录",
        storyCardIds = this.cards.map { it.id },
        mediaRefs = cards.mapNotNull { card ->
            val urlPath = if (card.id == coverCardId) coverMediaUrl ?: card.mediaUrl else card.mediaUrl
            // Cards with no URL are dropped. The cover card uses the story's coverMediaUrl before
            // its own.
            urlPath?.let {
                IdeaMediaReference.CatalogMedia(
                    storyId = id,
                    cardId = card.id,
                    urlPath = it,
                    mediaType = card.mediaType.toIdeaMediaType(),
                    mediaMimeType = card.mediaType ?: "unknown",
                )
            }
        },
        metadataSchemaVersion = "story_catalog.v1",
    )
}

private fun String?.toIdeaMediaType(): IdeaMediaType = when {
    this == null -> IdeaMediaType.UNKNOWN
    // HEIC and HEIF must be checked before the generic "image/" prefix, or they would map to
    // IMAGE. Matching is case-sensitive.
    startsWith("image/heic") || startsWith("image/heif") -> IdeaMediaType.MOTION_PHOTO
    startsWith("image/") -> IdeaMediaType.IMAGE
    startsWith("video/") -> IdeaMediaType.VIDEO
    else -> IdeaMediaType.UNKNOWN
}

/**
 * Absent keys and JSON null both give null. Objects and arrays throw.
 */
internal fun JsonElement?.nullableString(): String? =
    this?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

internal fun JsonObject.booleanValueOrNull(name: String): Boolean? {
    // Accepts true or false in any letter case, as a boolean or a string. Anything else gives
    // null.
    val value = this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull?.lowercase()
    return when (value) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

internal fun String.isStoryId(): Boolean = startsWith("story-")

internal fun CreationFailure.isUnsupportedStoryFavorites(): Boolean =
    this is CreationFailure.Rejected && code == "unsupported_story_favorites"
