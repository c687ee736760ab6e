package me.quanebex.colorprism2.feature.photo

import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkManager
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.pickTwoImages
import me.quanebex.colorprism2.runEnqueuedWork
import me.quanebex.colorprism2.runWorkThroughTestDriver
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The photo jobs as a user runs them from the app's graph, against the creation API and media
 * store stand-ins: the system picker is answered with the stand-in provider's content URIs. The
 * upload workers run through WorkManager's test driver, with the app's own worker factory.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's screen: Robolectric's default 320x470dp leaves the upload panel no height to tap.
@Config(application = ColorPrismApplication::class, shadows = [StubImageDecoderShadow::class], qualifiers = "w411dp-h891dp")
class PhotoFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun registerMediaStoreAndRunWorkThroughTestDriver() {
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // Set up before any test step can enqueue work.
        runWorkThroughTestDriver(compose.activity.application as ColorPrismApplication)
    }

    /** Lets enqueued work run now, as when its constraints and delay are met. */
    private fun runEnqueuedWork() {
        runEnqueuedWork(compose.activity.application)
    }

    /**
     * Polls until the collection is non-empty, running enqueued work each time so that work held
     * back by constraints or a delay can move on; it fails after TIMEOUT_MILLIS.
     */
    private fun waitFor(nodes: () -> SemanticsNodeInteractionCollection) = compose.waitUntil(TIMEOUT_MILLIS) {
        runEnqueuedWork()
        nodes().fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * substring = true matches the phrase inside a longer status line.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true) }

    private fun clickWhenEnabled(tag: String) {
        // Waiting on tag and enabled together keeps the tap from landing on a disabled control.
        // onNodeWithTag then needs exactly one node with that tag.
        waitFor { compose.onAllNodes(hasTestTag(tag) and isEnabled()) }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun openPhoto() {
        // Waits for the home tag so the navigation bar is on screen before its photo item is
        // tapped.
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("home").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("primary_navigation_photo").performClick()
    }

    /**
     * No consent is given, so starting creation is refused and the refusal's message must appear.
     */
    @Test
    fun refusedUploadWithoutConsentShowsItsMessage() {
        openPhoto()
        compose.pickTwoImages()
        clickWhenEnabled("start_creation")
        waitForText("请先确认云端处理用途")
    }

    @Test
    fun pickedImagesGoThroughUploadAndAnalysisIntoTheAlbumStoryAProjectAndItsMaterial() {
        openPhoto()
        compose.pickTwoImages()
        // Consent is given before starting, unlike in the refused-upload test.
        compose.onNodeWithTag("cloud_processing_consent").performClick()
        clickWhenEnabled("start_creation")
        // Waits for the upload's completion text and then the analysis's before continuing.
        waitForText("素材已准备完成")
        waitForText("分析已完成")
        clickWhenEnabled("continue_creation")

        // The album story: the server's ideas for this selection, one chosen and answered.
        val idea = SemanticsMatcher("an idea card") { node ->
            node.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("idea_") == true
        }
        waitFor { compose.onAllNodes(idea) }
        // Any idea from the server will do; the first card is chosen.
        compose.onAllNodes(idea).onFirst().performClick()
        waitForText("想要什么基调")
        // Scrolls first because the option may lie below the visible area.
        compose.onNodeWithText("温暖").performScrollTo().performClick()
        compose.onNodeWithTag("album_story_confirm").performScrollTo().performClick()

        // The project opens in its chat with the initial plan's storyboard.
        waitFor { compose.onAllNodesWithContentDescription("查看分镜方案") }
        compose.onNodeWithContentDescription("查看分镜方案").performClick()
        // Matches as a substring, so the storyboard heading passes whatever revision follows the
        // prefix.
        waitForText("分镜 · R")
        compose.onNodeWithContentDescription("回到对话").performClick()

        // A project-photo run: two more images are uploaded as the project's material.
        compose.onNodeWithContentDescription("创作设置").performClick()
        compose.onNodeWithText("添加项目素材").performClick()
        // The second pick is added to the open project rather than starting a new album batch,
        // again with consent.
        compose.pickTwoImages()
        compose.onNodeWithTag("cloud_processing_consent").performClick()
        clickWhenEnabled("add_to_project")
        waitForText("项目素材已添加")
        clickWhenEnabled("continue_creation")
        waitForText("当前分镜以草稿为准")
    }

    @After
    fun stopApp() {
        // Clears the global Koin context so the next test's application starts without this test's
        // graph.
        stopKoin()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 60_000L
        /**
         * Set once in startStandIns and shared by every test in the class.
         */
        private lateinit var api: CreationApiStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            AndroidKeyStoreStandIn.install()
            api = CreationApiStandIn().start()
            System.setProperty(CreationApiStandIn.BASE_URL_PROPERTY, api.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() {
            api.close()
        }
    }
}
