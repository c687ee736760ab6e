/*
 * Presents story catalog entries as ideas next to a plain idea repository. Ids starting with
 * "story-" are routed to the story repository and converted to Idea, while other ids go to the
 * idea repository; story-only calls are delegated unchanged. Favorites from both sources are
 * merged into one page. The merge pulls one item at a time from each source, puts larger
 * favoritedAt values first, and encodes both sources' positions in a composite cursor. Per-source
 * state records the cursor, one looked-ahead item, a done flag and the cursors already requested,
 * so a source that repeats a cursor is treated as exhausted.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.FavoriteIdea
import me.quanebex.colorprism2.creation.api.FavoriteIdeaPage
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaPage
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.StoryDetail
import me.quanebex.colorprism2.creation.api.StoryId
import me.quanebex.colorprism2.creation.api.StoryRepository
import me.quanebex.colorprism2.creation.api.StorySummary
import me.quanebex.colorprism2.creation.api.mediaCardsCoverFirst
import me.quanebex.colorprism2.creation.api.selectedCoverCardId

/**
 * A summary yields at most one media reference, the cover, which is assumed to be an image and
 * uses card id "cover" when no cover card is selected. Unavailable stories get source type
 * UNKNOWN.
 */
private fun StorySummary.toIdea(): Idea = Idea(
    id = IdeaId(id.value),
    sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
    rawSourceType = "story_catalog",
    title = title,
    summary = "$mediaCount 项素材",
    rationale = "来自 COLORPRISM_DATA_ROOT 的故事素材目录",
    mediaReferences = coverMediaUrl?.let {
        listOf(
            IdeaMediaReference.CatalogMedia(
                storyId = id.value,
                cardId = selectedCoverCardId ?: "cover",
                mediaUrl = it,
                mediaType = IdeaMediaType.IMAGE,
                rawMediaType = "image/*",
            )
        )
    }.orEmpty(),
    schemaVersion = "story_catalog.v1",
)

private fun StoryDetail.toIdea(): Idea {
    // Cards in cover-first order. The first card uses the story's cover URL when there is one,
    // otherwise its own URL.
    val cards = mediaCardsCoverFirst()
    val coverCardId = cards.firstOrNull()?.id
    return Idea(
        id = IdeaId(id.value),
        sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
        rawSourceType = "story_catalog",
        title = title,
        summary = "${this.cards.count { it.available }} 项素材",
        rationale = "来自 COLORPRISM_DATA_ROOT 的故事素材目录",
        sourceEvidenceIds = this.cards.map { it.id },
        mediaReferences = cards.mapNotNull { card ->
            val urlPath = if (card.id == coverCardId) coverMediaUrl ?: card.mediaUrl else card.mediaUrl
            // Cards with no URL at all are dropped from the media references.
            urlPath?.let {
                IdeaMediaReference.CatalogMedia(
                    storyId = id.value,
                    cardId = card.id,
                    mediaUrl = it,
                    mediaType = card.mediaType.toIdeaMediaType(),
                    rawMediaType = card.mediaType ?: "unknown",
                )
            }
        },
        schemaVersion = "story_catalog.v1",
    )
}

private fun String?.toIdeaMediaType(): IdeaMediaType = when {
    this == null -> IdeaMediaType.UNKNOWN
    // HEIC and HEIF are checked before the general image prefix. For example, "image/heic" maps to
    // MOTION_PHOTO and "image/png" to IMAGE; matching is case-sensitive.
    startsWith("image/heic") || startsWith("image/heif") -> IdeaMediaType.MOTION_PHOTO
    startsWith("image/") -> IdeaMediaType.IMAGE
    startsWith("video/") -> IdeaMediaType.VIDEO
    else -> IdeaMediaType.UNKNOWN
}

/**
 * Missing and JSON null both give null; an object or array throws from jsonPrimitive.
 */
internal fun JsonElement?.nullableString(): String? =
    this?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

internal fun JsonObject.booleanValueOrNull(name: String): Boolean? {
    // Only the texts true and false, in any case, map to a value. For example, "TRUE" gives true,
    // while "1" or a missing key gives null.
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

/**
 * StoryRepository calls are forwarded to stories unchanged; only the IdeaRepository methods below
 * mix the two sources.
 */
class StoryBackedIdeaRepository(
    private val ideas: IdeaRepository,
    private val stories: StoryRepository
) : IdeaRepository, StoryRepository by stories {
    /**
     * Plain idea listing never includes stories; only single lookups and favorites route by id.
     */
    override suspend fun listIdeas(cursor: String?, limit: Int): CreationResult<IdeaPage> = ideas.listIdeas(cursor, limit)

    override suspend fun getIdea(ideaId: IdeaId): CreationResult<Idea> {
        if (!ideaId.value.isStoryId()) return ideas.getIdea(ideaId)
        return when (val result = stories.getStory(StoryId(ideaId.value))) {
            is CreationResult.Success -> CreationResult.Success(result.value.toIdea())
            is CreationResult.Failure -> CreationResult.Failure(result.reason)
        }
    }

    override suspend fun listFavorites(cursor: String?, limit: Int): CreationResult<FavoriteIdeaPage> {
        return listCombinedFavorites(cursor, limit)
    }

    override suspend fun addFavorite(ideaId: IdeaId): CreationResult<FavoriteIdea> {
        if (!ideaId.value.isStoryId()) return ideas.addFavorite(ideaId)
        return when (val result = stories.addStoryFavorite(StoryId(ideaId.value))) {
            is CreationResult.Success -> CreationResult.Success(
                FavoriteIdea(
                    idea = result.value.story.toIdea(),
                    favoritedAt = result.value.favoritedAt
                )
            )

            is CreationResult.Failure -> CreationResult.Failure(result.reason)
        }
    }

    override suspend fun removeFavorite(ideaId: IdeaId): CreationResult<Unit> {
        // Story removals return the story repository's result as-is, with no conversion.
        if (ideaId.value.isStoryId()) return stories.removeStoryFavorite(StoryId(ideaId.value))
        return ideas.removeFavorite(ideaId)
    }

    private suspend fun listCombinedFavorites(cursor: String?, limit: Int): CreationResult<FavoriteIdeaPage> {
        val composite = CompositeFavoriteCursor.decode(cursor)
        // Without a composite cursor, which covers the first page or a cursor the composite
        // decoder rejects, the same cursor is given to both sources.
        val storyState = FavoriteSourceState(cursor = if (composite != null) composite.storyCursor else cursor, done = composite?.storyDone == true)
        val ideaState = FavoriteSourceState(cursor = if (composite != null) composite.ideaCursor else cursor, done = composite?.ideaDone == true)
        // With a limit of 0 or less the loop never runs, and the page is empty with a cursor that
        // points to the same position.
        val items = ArrayList<FavoriteIdea>(limit.coerceAtLeast(0))

        while (items.size < limit) {
            // The story head is fetched before the idea head, so a story failure ends the round
            // before any idea request is made for it.
            when (val story = ensureHead(storyState, SourceKind.STORY)) {
                is CreationResult.Failure -> {
                    // Falling back is allowed only before any item is collected. Once items are
                    // collected, even unsupported_story_favorites is returned as a failure.
                    if (!story.reason.isUnsupportedStoryFavorites() || items.isNotEmpty()) {
                        return CreationResult.Failure(story.reason)
                    }
                    // Story favorites are not supported: fall back to plain idea favorites.
                    return ideas.listFavorites(if (composite != null) composite.ideaCursor else cursor, limit)
                }
                is CreationResult.Success -> Unit
            }
            when (val idea = ensureHead(ideaState, SourceKind.IDEA)) {
                is CreationResult.Failure -> return CreationResult.Failure(idea.reason)
                is CreationResult.Success -> Unit
            }
            val storyHead = storyState.head
            val ideaHead = ideaState.head
            if (storyHead == null && ideaHead == null) break

            val next = when {
                storyHead == null -> ideaState
                ideaHead == null -> storyState
                // compareFavorites(story, idea) is at most 0 when the story should come first. For
                // example, story favoritedAt 10 and idea favoritedAt 12 give a positive result, so
                // the idea is taken; full ties go to the story.
                compareFavorites(storyHead.favorite, ideaHead.favorite) <= 0 -> storyState
                else -> ideaState
            }
            val head = requireNotNull(next.head)
            items += head.favorite
            // The source advances past the item it gave, and it is done when there is no next
            // cursor or that cursor was already requested.
            next.cursor = head.afterCursor
            next.done = head.afterCursor == null || head.afterCursor in next.requestedCursors
            next.head = null
        }

        // The next cursor is null only when both sources are done and neither holds an unconsumed
        // head.
        val nextComposite = if (storyState.done && storyState.head == null && ideaState.done && ideaState.head == null) {
            null
        } else {
            // An unconsumed head is resumed from its beforeCursor, the cursor it was fetched with,
            // so the next page fetches that item again instead of losing it.
            CompositeFavoriteCursor(
                storyCursor = storyState.head?.beforeCursor ?: storyState.cursor,
                ideaCursor = ideaState.head?.beforeCursor ?: ideaState.cursor,
                storyDone = storyState.done && storyState.head == null,
                ideaDone = ideaState.done && ideaState.head == null
            ).encode()
        }
        return CreationResult.Success(FavoriteIdeaPage(items, nextComposite))
    }

    private suspend fun ensureHead(
        state: FavoriteSourceState,
        source: SourceKind
    ): CreationResult<Unit> {
        // Requests pages of size 1 until a head is found or the source is done; an empty page only
        // moves the cursor forward.
        while (!state.done && state.head == null) {
            val currentCursor = state.cursor
            // A cursor that was already requested marks the source done, which ends the loop when
            // a server keeps returning the same cursor. A null cursor is recorded like any other.
            if (!state.requestedCursors.add(currentCursor)) {
                state.done = true
                break
            }

            val page = when (source) {
                SourceKind.STORY -> when (val result = stories.listStoryFavorites(currentCursor, 1)) {
                    is CreationResult.Success -> CreationResult.Success(
                        HeadFetch(
                            head = result.value.items.firstOrNull()?.let { favorite ->
                                FavoriteHead(
                                    favorite = FavoriteIdea(
                                        idea = favorite.story.toIdea(),
                                        favoritedAt = favorite.favoritedAt
                                    ),
                                    beforeCursor = currentCursor,
                                    afterCursor = result.value.nextCursor
                                )
                            },
                            nextCursor = result.value.nextCursor
                        )
                    )
                    is CreationResult.Failure -> CreationResult.Failure(result.reason)
                }

                SourceKind.IDEA -> when (val result = ideas.listFavorites(currentCursor, 1)) {
                    is CreationResult.Success -> CreationResult.Success(
                        HeadFetch(
                            head = result.value.items.firstOrNull()?.let { favorite ->
                                FavoriteHead(
                                    favorite = favorite,
                                    beforeCursor = currentCursor,
                                    afterCursor = result.value.nextCursor
                                )
                            },
                            nextCursor = result.value.nextCursor
                        )
                    )
                    is CreationResult.Failure -> CreationResult.Failure(result.reason)
                }
            }

            // On failure the state is left as it was and the caller returns the failure.
            when (page) {
                is CreationResult.Failure -> return CreationResult.Failure(page.reason)
                is CreationResult.Success -> {
                    state.head = page.value.head
                    if (state.head == null) {
                        state.cursor = page.value.nextCursor
                        // An empty page whose next cursor is null, or a cursor already tried, ends
                        // the source.
                        state.done = page.value.nextCursor == null || page.value.nextCursor in state.requestedCursors
                    }
                }
            }
        }
        return CreationResult.Success(Unit)
    }

    /**
     * A negative result puts left first: larger favoritedAt first, then the larger idea id.
     */
    private fun compareFavorites(left: FavoriteIdea, right: FavoriteIdea): Int {
        val favoritedAt = right.favoritedAt.compareTo(left.favoritedAt)
        if (favoritedAt != 0) return favoritedAt
        return right.idea.id.value.compareTo(left.idea.id.value)
    }

    /**
     * Created fresh for each listing call, so requestedCursors only guards against repeats within
     * one page request.
     */
    private data class FavoriteSourceState(
        var cursor: String?,
        var done: Boolean,
        var head: FavoriteHead? = null,
        val requestedCursors: MutableSet<String?> = mutableSetOf()
    )

    /**
     * beforeCursor is the cursor this item was fetched with, and afterCursor is the one that
     * follows it.
     */
    private data class FavoriteHead(
        val favorite: FavoriteIdea,
        val beforeCursor: String?,
        val afterCursor: String?
    )

    private data class HeadFetch(
        val head: FavoriteHead?,
        val nextCursor: String?
    )

    private enum class SourceKind {
        STORY,
        IDEA
    }
}
