/*
 * Suspending access to ideas and favorites, each result wrapped in CreationResult; list calls page
 * by cursor, starting from null, 20 items by default.
 */
package me.quanebex.colorprism2.creation.api

interface IdeaRepository {
    suspend fun listIdeas(
        cursor: String? = null,
        limit: Int = 20,
    ): CreationResult<IdeaPage>

    suspend fun getIdea(ideaId: IdeaId): CreationResult<Idea>

    suspend fun addFavorite(ideaId: IdeaId): CreationResult<FavoriteIdea>

    suspend fun removeFavorite(ideaId: IdeaId): CreationResult<Unit>

    suspend fun listFavorites(
        cursor: String? = null,
        limit: Int = 20,
    ): CreationResult<FavoriteIdeaPage>
}
