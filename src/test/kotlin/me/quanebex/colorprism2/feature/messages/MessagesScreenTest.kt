package me.quanebex.colorprism2.feature.messages

import androidx.compose.ui.test.hasScrollToKeyAction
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
import androidx.compose.ui.test.performScrollToKey
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.closeWorkDatabaseWhenIdle
import me.quanebex.colorprism2.runEnqueuedWork
import me.quanebex.colorprism2.offMain
import me.quanebex.colorprism2.runWorkThroughTestDriver
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.NotificationRepository
import me.quanebex.colorprism2.creation.api.PreviewRepository
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Messages from the app's graph against the creation API stand-in, which records a notification
 * when a project's job ends. The jobs are made through the app's own repositories, with the outbox
 * on WorkManager's test driver and the stand-in's jobs moved on as polls move them; then the user
 * opens Messages and a notice's target. The tests share the stand-in: the newest notices, first
 * in the list, are each test's own, and a test leaves none of its notices unread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ColorPrismApplication::class)
class MessagesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun runOutboxThroughTestDriver() {
        runWorkThroughTestDriver(compose.activity.application as ColorPrismApplication)
    }

    /** Lets enqueued work run now, as when its constraints and delay are met. */
    private fun runEnqueuedWork() {
        runEnqueuedWork(compose.activity.application)
    }

    private fun waitForText(text: String) = compose.waitUntil(TIMEOUT_MILLIS) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Runs [steps] off the main thread (the outbox and Room post to the main looper, which
     * waitUntil idles) while the outbox's work runs and the stand-in's jobs move on.
     */
    private fun <T> seed(steps: suspend CreationRepository.() -> T): T =
        compose.offMain({ runEnqueuedWork(); api.pollAll() }) { GlobalContext.get().get<CreationRepository>().steps() }

    private fun operation() = ClientOperationId(UUID.randomUUID().toString())

    private suspend fun CreationRepository.workspaceWhen(projectId: ProjectId, ready: (ProjectWorkspace) -> Boolean): ProjectWorkspace {
        while (true) {
            val workspace = (refresh(projectId) as CreationResult.Success).value
            if (ready(workspace)) return workspace
            delay(100)
        }
    }

    /** A new project with a planned storyboard, as the app creates and plans one. */
    private suspend fun CreationRepository.plannedProject(title: String): ProjectWorkspace {
        val creation = operation()
        submit(CreationAction.CreateProject(title, ProjectOrigin.HOME_IDEA, null, creation))
        val projectId = observeProjectCreation(creation).filterIsInstance<ProjectCreationOperationState.Created>().first().projectId
        submit(CreationAction.StartInitialPlanning(projectId, workspaceWhen(projectId) { true }.project.currentRevision, operation(), 2))
        return workspaceWhen(projectId) { !it.draft?.scenes.isNullOrEmpty() }
    }

    /** Makes a project's video; the finished job leaves a notice that targets the version. */
    private suspend fun CreationRepository.finishAVideo(title: String) {
        val planned = plannedProject(title)
        val projectId = planned.project.id
        val revision = planned.project.currentRevision
        val quote = (requestGenerationQuote(projectId, revision) as CreationResult.Success).value
        submit(CreationAction.SubmitGeneration(projectId, quote.id, revision, operation()))
        workspaceWhen(projectId) { it.versions.isNotEmpty() }
    }

    /** Previews a project's first shot; the finished job leaves a notice that targets the project. */
    private suspend fun CreationRepository.finishAPreview(title: String): ProjectId {
        val planned = plannedProject(title)
        val projectId = planned.project.id
        val revision = planned.project.currentRevision
        val quote = (GlobalContext.get().get<PreviewRepository>()
            .requestQuote(projectId.value, planned.draft!!.scenes.first().id.value, revision) as CreationResult.Success).value
        submit(CreationAction.SubmitPreview(projectId, quote.id, revision, operation()))
        val notices = GlobalContext.get().get<NotificationRepository>()
        while ((notices.list() as CreationResult.Success).value.items.none { it.target.projectId == projectId }) delay(100)
        return projectId
    }

    private fun openMessages() {
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("primary_navigation_messages").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("primary_navigation_messages").performClick()
        waitForText("查看")
    }

    @Test
    fun listsTheFinishedJobsAndOpeningOneMarksItReadAndOpensItsChatOrVersion() {
        seed {
            finishAVideo("海边的周末")
            finishAPreview("城市夜色")
        }
        openMessages()
        waitForText("2 条未读")
        // Newest first: the preview's notice, which opens the project's chat, then the video's.
        compose.onAllNodesWithText("可以查看对应的制作任务").onFirst().assertExists()
        compose.onNodeWithText("可以查看本次生成的版本").assertExists()
        compose.onAllNodesWithText("查看").onFirst().performClick()
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithContentDescription("发送消息").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("1 条未读")
        compose.onAllNodesWithText("查看")[1].performScrollTo().performClick()
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("version_player").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aNoticeWhoseProjectIsGoneFromTheServerShowsTheSnackbar() {
        val projectId = seed { finishAPreview("家人的午后") }
        api.deleteProject(projectId.value)
        openMessages()
        compose.onAllNodesWithText("查看").onFirst().performClick()
        waitForText("这条动态对应的内容已不可用")
    }

    @Test
    fun loadMoreBringsTheNoticesBelowTheFirstPage() {
        val notices = GlobalContext.get().get<NotificationRepository>()
        val oldest = seed {
            val planned = plannedProject("旧照片里的夏天")
            val projectId = planned.project.id
            // More notices than the screen's first page of 20, all read so that the other tests' unread counts stay theirs.
            var all = (notices.list(limit = 100) as CreationResult.Success).value.items
            while (all.size <= 20) {
                val revision = workspaceWhen(projectId) { true }.project.currentRevision
                val quote = (GlobalContext.get().get<PreviewRepository>()
                    .requestQuote(projectId.value, planned.draft!!.scenes.first().id.value, revision) as CreationResult.Success).value
                submit(CreationAction.SubmitPreview(projectId, quote.id, revision, operation()))
                val before = all.size
                while (all.size == before) all = (notices.list(limit = 100) as CreationResult.Success).value.items
            }
            all.forEach { notices.markRead(it.id) }
            all.last().eventId.value
        }
        openMessages()
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("load-more")
        compose.onNodeWithText("加载更多").performClick()
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty() }
        // The button also hides while the page loads, so the oldest notice may come in a moment later.
        compose.waitUntil(TIMEOUT_MILLIS) { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey(oldest) }.isSuccess }
    }

    @After
    fun stopApp() {
        closeWorkDatabaseWhenIdle(compose.activity.application)
        stopKoin()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 60_000L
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
