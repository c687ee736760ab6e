/*
 * Keeps Discover's screen state in one StateFlow and changes it only by copying the current value
 * inside update, while suspend methods call the idea and creation repositories and fold each
 * CreationResult into that state. The listing paths (refresh, the two load-more paths and
 * favourite toggles) dedupe by idea id and then resolve covers for ideas that have none yet.
 * Opening an idea stores it as selectedIdea and rebuilds its questionnaire, and the media viewer
 * and createProject read selectedIdea, so both do nothing until an openIdea call has succeeded.
 * The top-level helpers map creation failures to Discover errors, check resolved media against its
 * reference, and turn story catalog results into ideas.
 */
package me.quanebex.colorprism2.feature.discover

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionOperationState
import me.quanebex.colorprism2.creation.api.FavoriteIdea
import me.quanebex.colorprism2.creation.api.FavoriteIdeaPage
import me.quanebex.colorprism2.creation.api.FavoriteStoryPage
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaPage
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.StoryCatalogPage
import me.quanebex.colorprism2.creation.api.StoryDetail
import me.quanebex.colorprism2.creation.api.StorySummary
import me.quanebex.colorprism2.creation.api.mediaCardsCoverFirst
import me.quanebex.colorprism2.creation.api.selectedCoverCardId

/**
 * Shared rationale text given to every idea built from a story summary or a story detail below.
 */
private const val STORY_MATERIAL_RATIONALE = "根据这组照片整理的故事素材"

/**
 * Discover's state holder: recommended and saved ideas with their covers, favourites, an idea's
 * detail and media viewer, its questionnaire, and creating a project from it.
 */
class DiscoverViewModel(
    private val repository: IdeaRepository,
    private val creations: CreationRepository,
    private val mediaResolver: IdeaMediaResolver = UnsupportedMediaResolver,
) {
    /**
     * MutableStateFlow.update retries its lambda until the swap succeeds, so each change here is
     * based on the latest state even when several coroutines write to it.
     */
    private val mutableState = MutableStateFlow(DiscoverUiState())
    val state: StateFlow<DiscoverUiState> = mutableState.asStateFlow()

    suspend fun refresh() {
        // A refresh already in progress makes this call return at once; isLoading is cleared in
        // the same update that applies both results.
        if (mutableState.value.isLoading) return
        mutableState.update { it.copy(isLoading = true, error = null) }
        // Ideas and favourites are fetched one after the other, then applied in one update so
        // observers never see one list replaced without the other.
        val ideas = repository.listIdeas()
        val favorites = repository.listFavorites()
        mutableState.update { state ->
            var next = state.copy(isLoading = false)
            when (ideas) {
                is CreationResult.Success -> next = next.copy(
                    recommended = ideas.value.items.distinctBy(Idea::id),
                    nextRecommendedCursor = ideas.value.nextCursor,
                )
                is CreationResult.Failure -> next = next.copy(error = ideas.reason.toDiscoverError())
            }
            // On failure, saved, favoriteIds and nextSavedCursor keep their previous values; on
            // success, favoriteIds is rebuilt from this first page only.
            when (favorites) {
                is CreationResult.Success -> next = next.copy(
                    saved = favorites.value.items.distinctBy { it.idea.id },
                    favoriteIds = favorites.value.items.mapTo(mutableSetOf()) { it.idea.id },
                    nextSavedCursor = favorites.value.nextCursor,
                )
                // Story favourites the server doesn't offer leave the saved list empty, not failed.
                is CreationResult.Failure -> if (!favorites.reason.isUnsupportedStoryFavorites()) {
                    // The ideas error set above takes precedence, so when both calls fail the
                    // ideas failure is the one shown.
                    next = next.copy(error = next.error ?: favorites.reason.toDiscoverError())
                }
            }
            next
        }
        // Covers load after the new lists are in state, for recommended and saved ideas together;
        // loadCovers skips duplicates and ideas that already have a cover.
        loadCovers(mutableState.value.recommended + mutableState.value.saved.map { it.idea })
    }

    suspend fun loadMoreRecommended() {
        val current = mutableState.value
        // A null cursor means there are no more pages, so the call does nothing.
        val cursor = current.nextRecommendedCursor ?: return
        // A page load already in flight makes a second call a no-op.
        if (current.isLoadingMore) return
        mutableState.update { it.copy(isLoadingMore = true) }
        when (val result = repository.listIdeas(cursor = cursor)) {
            is CreationResult.Success -> mutableState.update {
                // distinctBy keeps the first occurrence, so an idea repeated on a later page stays
                // at its earlier position.
                it.copy(
                    recommended = (it.recommended + result.value.items).distinctBy(Idea::id),
                    nextRecommendedCursor = result.value.nextCursor,
                    isLoadingMore = false,
                )
            }
            is CreationResult.Failure -> mutableState.update {
                // The cursor is left unchanged on failure, so the next call asks for the same page
                // again.
                it.copy(isLoadingMore = false, error = result.reason.toDiscoverError())
            }
        }
        // Passing the whole list is cheap because loadCovers skips ideas already in coverMedia.
        loadCovers(mutableState.value.recommended)
    }

    suspend fun loadMoreSaved() {
        val current = mutableState.value
        val cursor = current.nextSavedCursor ?: return
        if (current.isLoadingMoreSaved) return
        mutableState.update { it.copy(isLoadingMoreSaved = true) }
        when (val result = repository.listFavorites(cursor = cursor)) {
            is CreationResult.Success -> mutableState.update {
                // favoriteIds is a set, so ids already present from earlier pages are simply
                // merged.
                it.copy(
                    saved = (it.saved + result.value.items).distinctBy { favorite -> favorite.idea.id },
                    favoriteIds = it.favoriteIds + result.value.items.map { favorite -> favorite.idea.id },
                    nextSavedCursor = result.value.nextCursor,
                    isLoadingMoreSaved = false,
                )
            }
            is CreationResult.Failure -> mutableState.update {
                it.copy(isLoadingMoreSaved = false, error = result.reason.toDiscoverError())
            }
        }
        // Only saved ideas get covers here; ideas already covered are skipped.
        loadCovers(mutableState.value.saved.map { it.idea })
    }

    /** Adds or removes a favourite; a second toggle of the same idea is ignored until the first ends. */
    suspend fun toggleFavorite(ideaId: IdeaId) {
        val current = mutableState.value
        // The pending set is the lock that makes a second toggle of the same id a no-op.
        if (ideaId in current.pendingFavoriteIds) return
        mutableState.update { it.copy(pendingFavoriteIds = it.pendingFavoriteIds + ideaId) }
        // The direction comes from the snapshot taken before the id was marked pending: an id
        // already in favoriteIds is removed, any other id is added.
        if (ideaId in current.favoriteIds) {
            when (val result = repository.removeFavorite(ideaId)) {
                is CreationResult.Success -> mutableState.update {
                    // On success the id leaves both the set and the saved list, so the two stay in
                    // step.
                    it.copy(favoriteIds = it.favoriteIds - ideaId, saved = it.saved.filterNot { saved -> saved.idea.id == ideaId })
                }
                is CreationResult.Failure -> mutableState.update { it.copy(error = result.reason.toDiscoverError()) }
            }
        } else {
            when (val result = repository.addFavorite(ideaId)) {
                is CreationResult.Success -> mutableState.update {
                    // The FavoriteIdea returned by the server goes to the front and any older
                    // entry for the same id is dropped, so the idea appears once, at the head of
                    // the list.
                    it.copy(
                        favoriteIds = it.favoriteIds + ideaId,
                        saved = listOf(result.value) + it.saved.filterNot { saved -> saved.idea.id == ideaId },
                    )
                }
                is CreationResult.Failure -> mutableState.update { it.copy(error = result.reason.toDiscoverError()) }
            }
        }
        // Cleared after both success and failure; if this step were skipped the idea could never
        // be toggled again.
        mutableState.update { it.copy(pendingFavoriteIds = it.pendingFavoriteIds - ideaId) }
    }

    suspend fun openIdea(ideaId: IdeaId) {
        // The viewer is closed before the fetch so it never keeps showing media from the
        // previously opened idea.
        mutableState.update { it.copy(detail = IdeaDetailState.Loading(ideaId), mediaViewer = IdeaMediaViewerState.Closed) }
        when (val result = repository.getIdea(ideaId)) {
            is CreationResult.Success -> {
                mutableState.update {
                    // The questionnaire is replaced by a new state built from this idea's question
                    // set, so answers given for another idea do not carry over.
                    it.copy(
                        selectedIdea = result.value,
                        detail = IdeaDetailState.Ready(ideaId),
                        questionnaire = IdeaQuestionnaireState(ideaId = ideaId, questions = result.value.questionSet),
                    )
                }
                // Resolves the opened idea's cover in case it was not in either list.
                loadCovers(listOf(result.value))
            }
            is CreationResult.Failure -> mutableState.update { it.copy(detail = IdeaDetailState.Failed(ideaId, result.reason)) }
        }
    }

    suspend fun openMedia(index: Int) {
        // Without a selected idea there are no references to show, so nothing changes.
        val idea = mutableState.value.selectedIdea ?: return
        val references = idea.mediaReferences
        // An index outside the list, such as -1 or the list size, yields an Empty viewer rather
        // than an error.
        val reference = references.getOrNull(index)
        if (reference == null) {
            mutableState.update { it.copy(mediaViewer = IdeaMediaViewerState.Empty(idea.id)) }
            return
        }
        // Read-only references are shown as Unsupported without calling the resolver.
        if (reference.isReadOnly) {
            mutableState.update { it.copy(mediaViewer = IdeaMediaViewerState.Unsupported(idea.id, references, index, reference)) }
            return
        }
        mutableState.update { it.copy(mediaViewer = IdeaMediaViewerState.Loading(idea.id, references, index, reference)) }
        val viewer = when (val result = mediaResolver.resolve(reference)) {
            is CreationResult.Success -> IdeaMediaViewerState.Ready(idea.id, references, index, reference, result.value)
            is CreationResult.Failure -> IdeaMediaViewerState.Failed(idea.id, references, index, reference, result.reason)
        }
        // The result is applied only while the viewer is still Loading; if closeMedia ran during
        // resolve, the Closed state wins and the result is dropped.
        mutableState.update { if (it.mediaViewer is IdeaMediaViewerState.Loading) it.copy(mediaViewer = viewer) else it }
    }

    fun closeMedia() {
        mutableState.update { it.copy(mediaViewer = IdeaMediaViewerState.Closed) }
    }

    fun openQuestionnaire() {
        // Only the open flag changes, so answers and drafts survive reopening.
        mutableState.update { it.copy(questionnaire = it.questionnaire.copy(isOpen = true)) }
    }

    fun closeQuestionnaire() {
        // Closing leaves custom editing but keeps the answers and typed drafts.
        mutableState.update { it.copy(questionnaire = it.questionnaire.copy(isOpen = false, customQuestionId = null)) }
    }

    /** Records an answer; a null answer skips the question. */
    fun answer(questionId: String, answer: String?) {
        mutableState.update {
            // A null or blank answer removes the entry; any other is trimmed, so "  yes " is
            // stored as "yes". Answering also ends custom editing.
            val answers = if (answer.isNullOrBlank()) it.questionnaire.answers - questionId else it.questionnaire.answers + (questionId to answer.trim())
            it.copy(questionnaire = it.questionnaire.copy(answers = answers, customQuestionId = null))
        }
    }

    fun editCustomAnswer(questionId: String, draft: String?) {
        // A null draft goes back to the options and keeps what was typed.
        mutableState.update {
            if (draft == null) {
                it.copy(questionnaire = it.questionnaire.copy(customQuestionId = null))
            } else {
                // Only one question is in custom editing at a time; its draft is kept per question
                // id, so switching questions keeps earlier drafts.
                it.copy(questionnaire = it.questionnaire.copy(customDrafts = it.questionnaire.customDrafts + (questionId to draft), customQuestionId = questionId))
            }
        }
    }

    /**
     * Creates a project from the open idea, waits until the outbox has created it, then starts its
     * initial plan; returns the project once planning is queued, else null with the failure kept.
     */
    suspend fun createProject(targetSceneCount: Int?): ProjectId? {
        // Creation needs the idea loaded by openIdea.
        val idea = mutableState.value.selectedIdea ?: return null
        // Submitting and Queued block a second run, while Failed or Created let the user try
        // again.
        if (mutableState.value.creation.let { it is IdeaCreationState.Submitting || it is IdeaCreationState.Queued }) return null
        // This id is sent with CreateProject and later used to observe that project's creation.
        val operationId = ClientOperationId(UUID.randomUUID().toString())
        mutableState.update { it.copy(creation = IdeaCreationState.Submitting(idea.id, IdeaCreationStage.CREATING_PROJECT)) }
        // A discovery project is created in a creation session that carries the idea.
        val sessionOperationId = ClientOperationId(UUID.randomUUID().toString())
        val sessionSubmit = creations.submit(CreationAction.CreateSession(ProjectOrigin.DISCOVERY_IDEA, idea.id.value, sessionOperationId))
        if (sessionSubmit is CreationResult.Failure) return failCreation(idea.id, sessionSubmit.reason)
        // Suspends until the session operation reports its first non-null state that is not
        // Pending; the Pending branch only completes the exhaustive when.
        val session = when (val state = creations.observeSessionCreation(sessionOperationId).filterNotNull().first { it !is CreationSessionOperationState.Pending }) {
            is CreationSessionOperationState.Created -> state
            is CreationSessionOperationState.Failed -> return failCreation(idea.id, state.reason)
            is CreationSessionOperationState.Pending -> return null
        }
        // The project is tied to the session just created and to its version as reported by
        // Created.
        val receipt = when (
            val result = creations.submit(
                CreationAction.CreateProject(
                    title = idea.title,
                    origin = ProjectOrigin.DISCOVERY_IDEA,
                    originId = idea.id.value,
                    clientOperationId = operationId,
                    creationSessionId = session.sessionId,
                    expectedCreationSessionVersion = session.version,
                ),
            )
        ) {
            is CreationResult.Success -> result.value
            is CreationResult.Failure -> return failCreation(idea.id, result.reason)
        }
        // Queued records the outbox receipt while the project is created in the background.
        mutableState.update { it.copy(creation = IdeaCreationState.Queued(idea.id, receipt, IdeaCreationStage.CREATING_PROJECT)) }
        // Suspends on the project-creation observation for operationId until the predicate accepts
        // a state.
        val projectId = when (val terminal = creations.observeProjectCreation(operationId).filterNotNull().first { AwaitProjectTerminal(it) }) {
            is ProjectCreationOperationState.Created -> terminal.projectId
            is ProjectCreationOperationState.Failed -> return failCreation(idea.id, terminal.reason)
            is ProjectCreationOperationState.Pending -> return null
        }
        mutableState.update { it.copy(creation = IdeaCreationState.Submitting(idea.id, IdeaCreationStage.STARTING_PLAN)) }
        // StartInitialPlanning needs the project's current revision, so the workspace is refreshed
        // first to read it.
        val revision = when (val workspace = creations.refresh(projectId)) {
            is CreationResult.Success -> workspace.value.project.currentRevision
            is CreationResult.Failure -> return failCreation(idea.id, workspace.reason)
        }
        // Planning uses a new operation id that is not observed; a successful submit is treated as
        // planning being queued.
        val planning = creations.submit(
            CreationAction.StartInitialPlanning(
                projectId = projectId,
                expectedRevision = revision,
                clientOperationId = ClientOperationId(UUID.randomUUID().toString()),
                targetSceneCount = targetSceneCount,
            ),
        )
        if (planning is CreationResult.Failure) return failCreation(idea.id, planning.reason)
        mutableState.update { it.copy(creation = IdeaCreationState.Created(idea.id, projectId)) }
        return projectId
    }

    fun clearError() {
        mutableState.update { it.copy(error = null) }
    }

    /**
     * Returns null so each failure path in createProject can end with return failCreation(...).
     */
    private fun failCreation(ideaId: IdeaId, reason: CreationFailure): ProjectId? {
        mutableState.update { it.copy(creation = IdeaCreationState.Failed(ideaId, reason)) }
        return null
    }

    /** Resolves each idea's first image reference once, for its card's cover. */
    private suspend fun loadCovers(ideas: List<Idea>) {
        // Ideas are resolved one at a time, and the coverMedia check reads fresh state so a cover
        // stored earlier in the loop is not resolved twice.
        ideas.distinctBy(Idea::id).forEach { idea ->
            if (idea.id in mutableState.value.coverMedia) return@forEach
            // Only the first image or motion photo that is not read-only is used; videos and
            // unknown types never become covers, and an idea without a match gets no cover.
            val reference = idea.mediaReferences.firstOrNull {
                !it.isReadOnly && (it.mediaType == IdeaMediaType.IMAGE || it.mediaType == IdeaMediaType.MOTION_PHOTO)
            } ?: return@forEach
            val result = mediaResolver.resolve(reference)
            // Failures and content that does not match its reference are not stored, so a later
            // call tries that idea again.
            if (result is CreationResult.Success && result.value.matches(reference)) {
                mutableState.update { it.copy(coverMedia = it.coverMedia + (idea.id to result.value)) }
            }
        }
    }
}

/**
 * Both authentication failures map to one error, and Rejected and Conflict carry their code,
 * request id and user action through.
 */
internal fun CreationFailure.toDiscoverError(): DiscoverError = when (this) {
    CreationFailure.Offline -> DiscoverError.OFFLINE
    CreationFailure.AuthenticationRequired, CreationFailure.IdentityRevoked -> DiscoverError.AUTHENTICATION
    is CreationFailure.Rejected -> DiscoverError.rejected(code, requestId, userAction)
    is CreationFailure.Conflict -> DiscoverError.conflict(code, requestId, userAction)
    is CreationFailure.Unknown -> DiscoverError.unknown(requestId)
}

/**
 * Checks that resolved content belongs to the reference it was requested for; any pairing not
 * listed is false.
 */
internal fun IdeaMediaContent.matches(
    reference: IdeaMediaReference
): Boolean = when {
    this is IdeaMediaContent.BundledPreview && reference is IdeaMediaReference.CuratedPreview -> (
        previewKey == reference.previewKey &&
            mediaType == reference.mediaType
    )
    this is IdeaMediaContent.RemoteImage && reference is IdeaMediaReference.PrivateAsset ->
        assetId == reference.assetId
    // Catalog media is keyed by a composed id: storyId "s1" with cardId "c2" must come back as
    // assetId "catalog:s1:c2".
    this is IdeaMediaContent.RemoteImage && reference is IdeaMediaReference.CatalogMedia ->
        assetId == "catalog:${reference.storyId}:${reference.cardId}"
    this is IdeaMediaContent.RemoteVideo && reference is IdeaMediaReference.PrivateAsset ->
        assetId == reference.assetId
    else -> false
}

/**
 * The mapped page always has a null nextCursor, whatever the catalog page held.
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

/**
 * Always returns Success, keeping each favourite's favoritedAt and the page cursor unchanged.
 */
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
 * Only a Rejected failure with exactly this code counts; other Rejected codes are reported as
 * errors by refresh.
 */
internal fun CreationFailure.isUnsupportedStoryFavorites(): Boolean =
    this is CreationFailure.Rejected && code == "unsupported_story_favorites"

/**
 * A summary yields at most one media reference, built from coverMediaUrl; its card id falls back
 * to "cover" when no cover card is selected, and no URL means an empty list.
 */
private fun StorySummary.toIdea(): Idea = Idea(
    id = IdeaId(id.value),
    sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
    rawSourceType = "story_catalog",
    title = title,
    summary = "$mediaCount 项素材",
    rationale = STORY_MATERIAL_RATIONALE,
    mediaReferences = coverMediaUrl?.let { url ->
        listOf(
            IdeaMediaReference.CatalogMedia(
                storyId = id.value,
                cardId = selectedCoverCardId ?: "cover",
                mediaUrl = url,
                mediaType = IdeaMediaType.IMAGE,
                rawMediaType = "image/*"
            )
        )
    }.orEmpty(),
    schemaVersion = "story_catalog.v1"
)

private fun StoryDetail.toIdea(): Idea {
    // The cover card comes first, so its reference is the one loadCovers picks when it is an
    // image.
    val orderedMedia = mediaCardsCoverFirst()
    val coverId = orderedMedia.firstOrNull()?.id
    return Idea(
        id = IdeaId(id.value),
        sourceType = if (available) IdeaSourceType.CURATED else IdeaSourceType.UNKNOWN,
        rawSourceType = "story_catalog",
        title = title,
        summary = "${cards.count { card -> card.available }} 项素材",
        rationale = STORY_MATERIAL_RATIONALE,
        sourceEvidenceIds = cards.map { card -> card.id },
        mediaReferences = orderedMedia.mapNotNull { card ->
            val downloadUrl = if (card.id == coverId) coverMediaUrl ?: card.mediaUrl else card.mediaUrl
            // Cards with no URL are dropped, so mediaReferences can be shorter than
            // sourceEvidenceIds; the cover card prefers coverMediaUrl and falls back to its own
            // mediaUrl.
            downloadUrl?.let { url ->
                IdeaMediaReference.CatalogMedia(
                    storyId = id.value,
                    cardId = card.id,
                    mediaUrl = url,
                    mediaType = card.mediaType.toIdeaMediaType(),
                    rawMediaType = card.mediaType ?: "unknown"
                )
            }
        },
        schemaVersion = "story_catalog.v1"
    )
}

/**
 * Matching follows this order: "image/heic" gives MOTION_PHOTO before the generic image rule,
 * "image/png" gives IMAGE, "video/mp4" gives VIDEO, and anything else such as "audio/mpeg" gives
 * UNKNOWN.
 */
private fun String?.toIdeaMediaType(): IdeaMediaType = when {
    this == null -> IdeaMediaType.UNKNOWN
    // HEIC/HEIF images are treated as motion photos.
    startsWith("image/heic") || startsWith("image/heif") -> IdeaMediaType.MOTION_PHOTO
    startsWith("image/") -> IdeaMediaType.IMAGE
    startsWith("video/") -> IdeaMediaType.VIDEO
    else -> IdeaMediaType.UNKNOWN
}
