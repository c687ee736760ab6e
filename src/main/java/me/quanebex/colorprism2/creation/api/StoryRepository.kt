/*
 * Declares suspending calls that return a CreationResult for the story catalog, one story's
 * detail, and favorites. Implementations must supply the catalog and detail calls, while the three
 * favorite calls fail by default.
 */
package me.quanebex.colorprism2.creation.api

/**
 * Story catalog, detail and favorites.
 */
interface StoryRepository {
    suspend fun listStories(): CreationResult<StoryCatalogPage>
    suspend fun getStory(storyId: StoryId): CreationResult<StoryDetail>
    /**
     * Unless overridden, fails with the Rejected reason "unsupported_story_favorites" and ignores
     * cursor and limit.
     */
    suspend fun listStoryFavorites(cursor: String? = null, limit: Int = 20): CreationResult<FavoriteStoryPage> {
        return CreationResult.Failure(CreationFailure.Rejected("unsupported_story_favorites", null, null))
    }

    suspend fun addStoryFavorite(storyId: StoryId): CreationResult<FavoriteStory> {
        return CreationResult.Failure(CreationFailure.Rejected("unsupported_story_favorites", null, null))
    }

    suspend fun removeStoryFavorite(storyId: StoryId): CreationResult<Unit> {
        return CreationResult.Failure(CreationFailure.Rejected("unsupported_story_favorites", null, null))
    }
}
