package me.quanebex.colorprism2

import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import android.graphics.BitmapFactory
import java.util.UUID
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionCoverRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.feature.settings.data.SettingsStore
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import stubs.llm.LlmStandInServer

/**
 * The app as a user starts it: the launcher Activity with the real Application, Koin and creation
 * runtime, against the creation API, LLM, AndroidKeyStore and media store stand-ins. Also the
 * README's start command, which saves what Home shows to target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ColorPrismApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @org.junit.Before
    fun runOutboxThroughTestDriver() = runWorkThroughTestDriver(compose.activity.application as ColorPrismApplication)

    private fun waitForText(text: String) = compose.waitUntil(TIMEOUT_MILLIS) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The tag is the one HomeScreen's list carries, so this returns once Home is composed,
     * whatever its cards show.
     */
    private fun startToHome() {
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("home").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun startsThroughTheSplashToHomeWithTheServersIdea() {
        compose.onNodeWithTag("entry_splash").assertExists()
        startToHome()
        waitForText("海边的周末")
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        File("target/screenshots").mkdirs()
        // PNG ignores the quality argument, so 100 only fills the parameter; the directory is
        // relative to the test's working directory.
        File("target/screenshots/home.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun homeOpensDebugWithItsTabsAndSettings() {
        // The device's media store is there from boot: the library indexes it again once it is.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // Both steps finish before Home is reached, so the Debug tabs already have a provider and
        // an indexed photo to list.
        runBlocking {
            GlobalContext.get().get<PhotoLibrary>().refresh()
            SettingsStore(compose.activity).setProviders(
                listOf(
                    ProviderSetting.OpenAICompatible(
                        id = "llm-stand-in",
                        name = "LLM 替身",
                        apiKey = LLM_KEY,
                        baseUrl = llm.baseUrl + "/compatible/v1",
                        models = listOf(Model(modelId = "stand-in-chat", displayName = "stand-in-chat")),
                    ),
                ),
            )
        }
        startToHome()
        compose.onNodeWithContentDescription("调试信息").performClick()
        waitForText("No log entries yet")
        compose.onNodeWithText("API").performClick()
        waitForText("LLM 替身")
        compose.onNodeWithText("Photos").performClick()
        waitForText("IMG_0001.jpg")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        startToHome()
        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("模型服务提供商")
    }

    @Test
    fun bottomBarSwitchesDestinations() {
        startToHome()
        compose.onNodeWithTag("primary_navigation_messages").performClick()
        // Waits for at least two nodes with this text, so a single match does not end the wait.
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithText("消息").fetchSemanticsNodes().size > 1 }
        compose.onNodeWithTag("primary_navigation_discover").performClick()
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("discover").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun homeRechecksTheServersGateThenContinuesAProjectInItsChat() {
        // Refresh: the server offers no idea generation at first; once it does, 重新检查 brings its ideas.
        api.setIdeaGeneration(false)
        startToHome()
        // With idea generation off, Home shows the gate notice instead of ideas.
        waitForText("当前故事理解或创意服务暂不可用")
        api.setIdeaGeneration(true)
        compose.onNodeWithText("重新检查").performClick()
        waitForText("海边的周末")
        // Continue: a project that the server holds shows on Home and opens in its chat.
        val repository = GlobalContext.get().get<CreationRepository>()
        // Seeding runs on Dispatchers.IO because waitUntil below keeps the main looper turning,
        // and the repository's work posts to that looper; blocking the main thread would stall it.
        val seeding = CoroutineScope(Dispatchers.IO).launch {
            // Home continues the newest project: the server holds this one alone (another test's may be as new).
            (repository.refreshProjects() as CreationResult.Success).value.forEach { api.deleteProject(it.id.value) }
            repository.submit(CreationAction.CreateProject("湖畔的清晨", ProjectOrigin.HOME_IDEA, null, ClientOperationId("op-" + UUID.randomUUID())))
            // Polls until a successful listing holds the new title: a failed refresh gives null,
            // and null != false keeps the loop going, as does a listing in which none match.
            while ((repository.refreshProjects() as? CreationResult.Success)?.value?.none { it.title == "湖畔的清晨" } != false) delay(50)
        }
        // Each check releases enqueued work so the create action's outbox job can run, then tries
        // to scroll Home to the card; a successful scroll ends the wait.
        compose.waitUntil(TIMEOUT_MILLIS) {
            runEnqueuedWork(compose.activity)
            runCatching { compose.onNodeWithTag("home").performScrollToNode(hasText("湖畔的清晨")) }.isSuccess
        }
        // The loop may still be polling after the card shows, and cancelling ends it with the
        // test.
        seeding.cancel()
        // Home's cards may still move as its lists arrive: a tap that lands beside the button is made again.
        compose.waitUntil(TIMEOUT_MILLIS) {
            // The wait ends when the chat's send button is on screen; until then each check
            // scrolls to 继续 and taps it again.
            compose.onAllNodesWithContentDescription("发送消息").fetchSemanticsNodes().isNotEmpty().also { shown ->
                if (!shown) runCatching { compose.onNodeWithTag("home").performScrollToNode(hasText("继续")); compose.onNodeWithText("继续").performClick() }
            }
        }
    }

    @Test
    fun creationsShowTheCoverThatTheServerMadeForAVersion() {
        // Job 8's covers are checked here: CreationsJobsTest's legacy graphics and image decoder shadow draw no pixels.
        startToHome()
        val repository = GlobalContext.get().get<CreationRepository>()
        // The block runs off the main thread; each check releases enqueued work and calls
        // api.pollAll(), so planning and generation can move forward.
        val (projectId, cover) = compose.offMain({ runEnqueuedWork(compose.activity); api.pollAll() }) {
            suspend fun workspace(id: ProjectId) = (repository.refresh(id) as? CreationResult.Success)?.value
            fun operation() = ClientOperationId("op-" + UUID.randomUUID())
            repository.submit(CreationAction.CreateProject("秋天的银杏", ProjectOrigin.HOME_IDEA, null, operation()))
            val id = eventually { (repository.refreshProjects() as? CreationResult.Success)?.value?.firstOrNull { it.title == "秋天的银杏" }?.id }
            // Planning needs the project's id from the listing, and generation needs the revision
            // whose draft has scenes, so each step waits for the one before.
            repository.submit(CreationAction.StartInitialPlanning(id, 1, operation(), 2))
            val revision = eventually { workspace(id)?.takeIf { it.draft?.scenes?.isNotEmpty() == true } }.project.currentRevision
            val quote = (repository.requestGenerationQuote(id, revision) as CreationResult.Success).value
            repository.submit(CreationAction.SubmitGeneration(id, quote.id, revision, operation()))
            val version = eventually { workspace(id)?.versions?.firstOrNull() }.id
            id to (GlobalContext.get().get<VersionCoverRepository>().load(version) as CreationResult.Success).value.bytes
        }
        val color = BitmapFactory.decodeByteArray(cover, 0, cover.size).let { it.getPixel(it.width / 2, it.height / 2) }
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        // The card's cover (its top, 3:4) shows the version's cover image.
        compose.waitUntil(TIMEOUT_MILLIS) {
            // Samples at (width / 2, width / 2), which lies inside a 3:4 cover at the card's top:
            // for a 300-pixel-wide card the cover is 400 high and the sample sits at (150, 150). A
            // capture that fails before the card is laid out counts as no match.
            runCatching { compose.onNodeWithTag("creation_card_${projectId.value}").captureToImage().asAndroidBitmap() }
                .getOrNull()?.let { it.getPixel(it.width / 2, it.width / 2) == color } == true
        }
    }

    @org.junit.After
    fun stopApp() {
        api.setIdeaGeneration(true)
        closeWorkDatabaseWhenIdle(compose.activity.application)
        stopKoin()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 60_000L
        private const val LLM_KEY = "stand-in-key"
        private lateinit var api: CreationApiStandIn
        private lateinit var llm: LlmStandInServer

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            AndroidKeyStoreStandIn.install()
            api = CreationApiStandIn().start()
            System.setProperty(CreationApiStandIn.BASE_URL_PROPERTY, api.baseUrl)
            llm = LlmStandInServer(LLM_KEY).start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() {
            api.close()
            llm.close()
        }
    }
}
