/*
 * Tests StoryBackedIdeaRepository, which sits in front of an IdeaRepository and a StoryRepository.
 * Favorites from both sources are merged by favorited date, newest first, and paged with a single
 * cursor. getIdea for an id such as story-9 is answered from the story catalog. When the story
 * side keeps the interface's default listStoryFavorites, only idea favorites are listed. Both
 * fakes page by list index and use the start index as the cursor string.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.FavoriteIdea
import me.quanebex.colorprism2.creation.api.FavoriteIdeaPage
import me.quanebex.colorprism2.creation.api.FavoriteStory
import me.quanebex.colorprism2.creation.api.FavoriteStoryPage
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaPage
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.StoryCatalogPage
import me.quanebex.colorprism2.creation.api.StoryDetail
import me.quanebex.colorprism2.creation.api.StoryId
import me.quanebex.colorprism2.creation.api.StoryRepository
import me.quanebex.colorprism2.creation.api.StorySummary
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoryBackedIdeaRepositoryTest {
    private fun idea(id: String) = Idea(IdeaId(id), IdeaSourceType.CURATED, "curated", "想法 $id", "摘要")

    private fun story(id: String) = StorySummary(StoryId(id), "故事 $id", true, 1, 1, null, emptyList())

    /** Idea favorites paged by list index, newest first. */
    private class Ideas(private val favorites: List<FavoriteIdea>) : IdeaRepository {
        override suspend fun listIdeas(cursor: String?, limit: Int) = CreationResult.Success(IdeaPage(emptyList(), null))
        override suspend fun getIdea(ideaId: IdeaId): CreationResult<Idea> =
            favorites.firstOrNull { it.idea.id == ideaId }?.let { CreationResult.Success(it.idea) }
                ?: CreationResult.Failure(CreationFailure.Rejected("not_found", null, null))
        override suspend fun addFavorite(ideaId: IdeaId): CreationResult<FavoriteIdea> = error("unused")
        override suspend fun removeFavorite(ideaId: IdeaId): CreationResult<Unit> = error("unused")
        override suspend fun listFavorites(cursor: String?, limit: Int): CreationResult<FavoriteIdeaPage> {
            // From 0 with limit 3 over two favorites, end is 2 and equals the size, so the page
            // carries no next cursor; with limit 1, end is 1 and the cursor is "1".
            val from = cursor?.toInt() ?: 0
            val end = minOf(favorites.size, from + limit)
            return CreationResult.Success(FavoriteIdeaPage(favorites.subList(from, end), end.takeIf { it < favorites.size }?.toString()))
        }
    }

    /** Story favorites paged the same way; null favorites keeps StoryRepository's unsupported default. */
    private class Stories(private val favorites: List<FavoriteStory>?) : StoryRepository {
        override suspend fun listStories() = CreationResult.Success(StoryCatalogPage(emptyList(), emptyList()))
        override suspend fun getStory(storyId: StoryId) =
            CreationResult.Success(StoryDetail(storyId, "故事 ${storyId.value}", true, 0, emptyList(), emptyList()))
        override suspend fun listStoryFavorites(cursor: String?, limit: Int): CreationResult<FavoriteStoryPage> {
            // A null list falls through to the interface default, which the merged listing must
            // cope with.
            val all = favorites ?: return super.listStoryFavorites(cursor, limit)
            val from = cursor?.toInt() ?: 0
            val end = minOf(all.size, from + limit)
            return CreationResult.Success(FavoriteStoryPage(all.subList(from, end), end.takeIf { it < all.size }?.toString()))
        }
    }

    /**
     * The unchecked cast makes the test throw if any listing returns a Failure.
     */
    private fun ids(result: CreationResult<FavoriteIdeaPage>) =
        (result as CreationResult.Success).value.items.map { it.idea.id.value }

    @Test
    fun favoritesOfBothSourcesArePagedNewestFirst() = runBlocking {
        val repository = StoryBackedIdeaRepository(
            ideas = Ideas(listOf(FavoriteIdea(idea("i3"), "2026-03-03"), FavoriteIdea(idea("i1"), "2026-01-01"))),
            stories = Stories(listOf(FavoriteStory(story("story-4"), "2026-04-04"), FavoriteStory(story("story-2"), "2026-02-02"))),
        )

        // Four favorites with limit 3: story-4 (04-04), i3 (03-03) and story-2 (02-02) fill the
        // first page, and i1 (01-01) is left for the second.
        val first = repository.listFavorites(null, 3)
        val cursor = (first as CreationResult.Success).value.nextCursor
        val second = repository.listFavorites(cursor, 3)

        assertEquals(listOf("story-4", "i3", "story-2"), ids(first))
        assertEquals(listOf("i1"), ids(second))
        // The second page ends at the last favorite, so there is nothing further to page to.
        assertEquals(null, (second as CreationResult.Success).value.nextCursor)
    }

    @Test
    fun storyIdsGoToTheCatalogAndUnsupportedStoryFavoritesFallBackToIdeas() = runBlocking {
        val repository = StoryBackedIdeaRepository(
            ideas = Ideas(listOf(FavoriteIdea(idea("i1"), "2026-01-01"))),
            stories = Stories(null),
        )

        // story-9 is not among the idea favorites, and its title matches the fake getStory format,
        // so the lookup must have gone to the story side.
        assertEquals("故事 story-9", (repository.getIdea(IdeaId("story-9")) as CreationResult.Success).value.title)
        assertEquals("想法 i1", (repository.getIdea(IdeaId("i1")) as CreationResult.Success).value.title)
        // With story favorites unsupported, listing still succeeds and shows only the idea
        // favorite.
        assertEquals(listOf("i1"), ids(repository.listFavorites(null, 5)))
    }
}
