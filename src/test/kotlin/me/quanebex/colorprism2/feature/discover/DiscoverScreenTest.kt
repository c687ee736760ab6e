/*
 * Runs MainActivity under Robolectric against CreationApiStandIn for the discover tab: paging the
 * catalog, favourites and the saved section, creating a project from an idea, and the personal
 * section after a photo upload. The class hook installs AndroidKeyStoreStandIn, starts the server
 * and sets its base URL property before any activity launches; each test then routes WorkManager
 * through the test driver. Every wait calls runEnqueuedWork on each poll, so queued work moves
 * only while a test waits; this class never calls api.pollAll. After each test the work database
 * is closed once idle and Koin is stopped, so the next activity starts with a new context.
 */
package me.quanebex.colorprism2.feature.discover

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isEnabled
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.robolectric.Robolectric
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.pickTwoImages
import me.quanebex.colorprism2.closeWorkDatabaseWhenIdle
import me.quanebex.colorprism2.runEnqueuedWork
import me.quanebex.colorprism2.runWorkThroughTestDriver
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Discover from the app's graph against the creation API stand-in: its catalog ideas, a favourite
 * toggled into and out of the saved section, and creating a project from an idea's detail.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ColorPrismApplication::class)
class DiscoverScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Unlike CreationsJobsTest, no media store provider is registered here; only the upload test
     * registers one.
     */
    @Before
    fun runOutboxThroughTestDriver() = runWorkThroughTestDriver(compose.activity.application as ColorPrismApplication)

    /** Waits while enqueued work runs, as when its constraints and delay are met. */
    private fun waitRunningWork(condition: () -> Boolean) = compose.waitUntil(TIMEOUT_MILLIS) { runEnqueuedWork(compose.activity); condition() }

    /**
     * Fails the test if the tag has not appeared within TIMEOUT_MILLIS.
     */
    private fun waitForTag(tag: String) = waitRunningWork { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches the whole text, not a substring.
     */
    private fun waitForText(text: String) = waitRunningWork { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Done once the first idea's favourite toggle shows, which means the catalog has loaded.
     */
    private fun openDiscover() {
        waitForTag("primary_navigation_discover")
        compose.onNodeWithTag("primary_navigation_discover").performClick()
        waitForTag("favorite_$FIRST_IDEA")
    }

    @Test
    fun listsTheServersIdeasWithMoreAndTogglesAFavouriteIntoTheSavedSection() {
        openDiscover()
        // performScrollToNode fails when no node matches, so each scroll also asserts that the
        // idea is listed.
        listOf("海边的周末", "城市夜色", "家人的午后").forEach { title ->
            compose.onNodeWithTag("discover").performScrollToNode(hasText(title))
        }
        // More: the server's ideas beyond the first page of 20 come after 加载更多, the last of them too.
        compose.onNodeWithTag("discover").performScrollToNode(hasTestTag("discover_load_more"))
        compose.onNodeWithTag("discover_load_more").performClick()
        // runCatching retries on each poll until the next page has loaded and holds that idea.
        compose.waitUntil(TIMEOUT_MILLIS) { runCatching { compose.onNodeWithTag("discover").performScrollToNode(hasText("节日·家人的午后")) }.isSuccess }
        compose.onNodeWithTag("discover").performScrollToNode(hasTestTag("favorite_$FIRST_IDEA"))
        compose.onNodeWithTag("favorite_$FIRST_IDEA").performClick()
        // The un-favourite description appears once the toggle has taken.
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("discover").performScrollToNode(hasTestTag("discover_saved"))
        compose.onNodeWithTag("discover_saved").performClick()
        // The saved section shows favourites only, so an idea that was never favourited drops out.
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithText("城市夜色").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("海边的周末").assertExists()
        // Un-favouriting the only saved idea leaves the section's empty message.
        compose.onNodeWithContentDescription("取消收藏").performClick()
        waitForText("还没有收藏的故事")
    }

    @Test
    fun ideaDetailCreatesAProjectThroughTheQuestionsAndOpensItsChat() {
        openDiscover()
        compose.onNodeWithTag("discover").performScrollToNode(hasText("海边的周末"))
        compose.onNodeWithText("海边的周末").performClick()
        waitForTag("idea_detail")
        compose.onNodeWithTag("idea_detail").performScrollToNode(hasTestTag("idea_create"))
        compose.onNodeWithTag("idea_create").performClick()
        // Creating asks for a scene count first; the quick option of 3 is picked and confirmed.
        waitForTag("scene_count_confirm")
        compose.onNodeWithTag("scene_count_specify").performClick()
        // Scrolled to first, since the options may lie below the screen's edge.
        compose.onNodeWithTag("scene_count_quick_3").performScrollTo().performClick()
        compose.onNodeWithTag("scene_count_confirm").performScrollTo().performClick()
        waitForText("和 ColorPrism 聊聊")
        // runBlocking on the test thread, after the chat has opened and the project was made.
        val projects = runBlocking { GlobalContext.get().get<CreationRepository>().refreshProjects() }
        // The project must carry the idea's title and the DISCOVERY_IDEA origin.
        assertTrue(projects is CreationResult.Success && projects.value.any { it.title == "海边的周末" && it.origin == ProjectOrigin.DISCOVERY_IDEA })
    }

    @Test
    // The phone-sized screen and the image decoder's sampled size that the photo import needs.
    @Config(shadows = [StubImageDecoderShadow::class], qualifiers = "w411dp-h891dp")
    fun anUploadedAlbumsStoryDirectionsShowInThePersonalSection() {
        // The section lists the server's ideas for each album that was uploaded for a story.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        waitForTag("primary_navigation_photo")
        compose.onNodeWithTag("primary_navigation_photo").performClick()
        compose.pickTwoImages()
        compose.onNodeWithTag("cloud_processing_consent").performClick()
        clickWhenEnabled("start_creation")
        clickWhenEnabled("continue_creation")
        // Matches any node whose test tag starts with idea_.
        val ideaCard = SemanticsMatcher("an idea card") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("idea_") == true }
        waitRunningWork { compose.onAllNodes(ideaCard).fetchSemanticsNodes().isNotEmpty() }
        // Back from the ideas leaves the photo flow, so the bottom navigation shows again.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // The section stands above the recommended ideas, which may lie below the screen.
        waitForTag("primary_navigation_discover")
        compose.onNodeWithTag("primary_navigation_discover").performClick()
        waitForText("继续这个故事 →")
    }

    private fun clickWhenEnabled(tag: String) {
        // Waits for the button to exist and be enabled, then taps it once; onNodeWithTag needs
        // exactly one match.
        waitRunningWork { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
    }

    @After
    fun stopApp() {
        // Closes the work database once idle, then stops Koin, so the next test's app starts a new
        // context.
        closeWorkDatabaseWhenIdle(compose.activity.application)
        stopKoin()
    }

    companion object {
        /**
         * Upper bound for every wait in this class.
         */
        private const val TIMEOUT_MILLIS = 60_000L
        /**
         * The first idea's id, used to build the favourite toggle's tag.
         */
        private const val FIRST_IDEA = "idea-1"
        /**
         * Started once for the whole class and shared by every test.
         */
        private lateinit var api: CreationApiStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            // Installed, and the server started, before any test's activity launches.
            AndroidKeyStoreStandIn.install()
            api = CreationApiStandIn().start()
            System.setProperty(CreationApiStandIn.BASE_URL_PROPERTY, api.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() {
            // Stops the server after the last test.
            api.close()
        }
    }
}
