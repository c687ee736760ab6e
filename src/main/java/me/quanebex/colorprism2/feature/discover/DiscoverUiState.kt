/*
 * Holds the discover screen's state as one immutable value: the recommended and saved idea lists
 * with their paging cursors and loading flags, favorite and cover-media lookups keyed by IdeaId,
 * and nested detail, creation, questionnaire and media-viewer states.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.FavoriteIdea
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent

/**
 * Every property has a default, so DiscoverUiState() is an empty, idle state with no error, and
 * changes can be made with the data-class copy.
 */
data class DiscoverUiState(
    val recommended: List<Idea> = emptyList(),
    val saved: List<FavoriteIdea> = emptyList(),
    val favoriteIds: Set<IdeaId> = emptySet(),
    val coverMedia: Map<IdeaId, IdeaMediaContent> = emptyMap(),
    val selectedIdea: Idea? = null,
    val detail: IdeaDetailState = IdeaDetailState.Idle,
    val nextRecommendedCursor: String? = null,
    val nextSavedCursor: String? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isLoadingMoreSaved: Boolean = false,
    val pendingFavoriteIds: Set<IdeaId> = emptySet(),
    val creation: IdeaCreationState = IdeaCreationState.Idle,
    val questionnaire: IdeaQuestionnaireState = IdeaQuestionnaireState(),
    val mediaViewer: IdeaMediaViewerState = IdeaMediaViewerState.Closed,
    val retainCreationOperationId: Boolean = false,
    val error: DiscoverError? = null,
)
