package me.quanebex.colorprism2.feature.creations

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.performScrollTo
import androidx.media3.ui.PlayerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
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
 * The creations tab and the version playback screen from the app's graph, against the creation
 * API stand-in. Projects and versions are made through the app's own repository (its outbox);
 * the stand-in only decides that one video job fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ColorPrismApplication::class)
class CreationsJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun runOutboxThroughTestDriver() {
        val app = compose.activity.application as ColorPrismApplication
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setWorkerFactory(app.workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
    }

    private val repository: CreationRepository get() = GlobalContext.get().get()

    /** Lets enqueued work run now, as when its constraints and delay are met, and moves the stand-in's jobs one step. */
    private fun runWork() {
        val context = compose.activity.application
        val driver = WorkManagerTestInitHelper.getTestDriver(context) ?: return
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
            driver.setAllConstraintsMet(it.id)
            driver.setInitialDelayMet(it.id)
        }
        api.pollAll()
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(TIMEOUT_MILLIS) { runWork(); condition() }

    private fun waitForText(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTag(tag: String) = waitUntil { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Runs [block] off the main thread (the outbox and Room post to the main looper, which the
     * wait idles) while the work and the stand-in's jobs move on, and gives its value.
     */
    private fun <T : Any> offMain(block: suspend () -> T): T {
        val result = AtomicReference<Result<T>?>()
        val job = CoroutineScope(Dispatchers.IO).launch { result.set(runCatching { block() }) }
        try {
            waitUntil { result.get() != null }
        } finally {
            job.cancel()
        }
        return result.get()!!.getOrThrow()
    }

    /** Asks [block] again until it gives a value. */
    private suspend fun <T : Any> eventually(block: suspend () -> T?): T {
        while (true) {
            block()?.let { return it }
            delay(50)
        }
    }

    private suspend fun workspace(projectId: ProjectId): ProjectWorkspace? =
        (repository.refresh(projectId) as? CreationResult.Success)?.value

    /** A project planned from [title] and sent to rendering once, through the app's commands; [done] says when it is ready. */
    private fun seedProject(title: String, done: (ProjectWorkspace) -> Boolean): ProjectWorkspace {
        waitForTag("home")
        return offMain {
            repository.submit(CreationAction.CreateProject(title, ProjectOrigin.HOME_IDEA, null, operation()))
            val projectId = eventually {
                (repository.refreshProjects() as? CreationResult.Success)?.value?.firstOrNull { it.title == title }?.id
            }
            repository.submit(CreationAction.StartInitialPlanning(projectId, 1, operation(), 2))
            val planned = eventually { workspace(projectId)?.takeIf { it.draft?.scenes?.isNotEmpty() == true } }
            val revision = planned.project.currentRevision
            val quote = (repository.requestGenerationQuote(projectId, revision) as CreationResult.Success).value
            repository.submit(CreationAction.SubmitGeneration(projectId, quote.id, revision, operation()))
            eventually { workspace(projectId)?.takeIf(done) }
        }
    }

    private fun operation() = ClientOperationId("op-" + UUID.randomUUID())

    private fun openFromCreations(title: String) {
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        clickText(title)
    }

    private fun playerView(view: View = compose.activity.window.decorView): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }

    private fun clickTag(tag: String) {
        waitForTag(tag)
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }

    private fun clickText(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Waits until [block] gives a value on the main thread. */
    private fun <T : Any> waitForValue(block: () -> T?): T {
        var value: T? = null
        waitUntil { value = block(); value != null }
        return value!!
    }

    @Test
    fun listShowsTheServersProjectsAndAVersionPlaysItsSignedUrl() {
        val version = seedProject("晨跑的街角") { it.versions.isNotEmpty() }.versions.single()
        openFromCreations("晨跑的街角")
        waitForTag("version_player")
        val uri = waitForValue { playerView()?.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
        assertTrue(uri, uri.startsWith(api.baseUrl + "media/versions/${version.id.value}.mp4?expires="))
        assertTrue(uri, "&sig=" in uri)
    }

    @Test
    fun aVersionIsCritiquedAndTrimmed() {
        val seeded = seedProject("雨后的花园") { it.versions.isNotEmpty() }
        openFromCreations("雨后的花园")
        // Critique: quote, consent where the server asks for it, the job, then its result.
        clickTag("version_critique_open")
        waitUntil {
            compose.onAllNodesWithTag("version_critique_confirm").fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithTag("version_critique_result_card").fetchSemanticsNodes().isNotEmpty()
        }
        if (compose.onAllNodesWithTag("version_critique_confirm").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithTag("version_critique_confirm").performScrollTo().performClick()
        }
        waitForTag("version_critique_result_card")
        // Quick trim: the edit quote, then the edit job that the server makes.
        clickTag("version_advanced_edit_toggle")
        clickText("检查裁剪条件")
        clickText("确认生成剪辑")
        waitForText("剪辑任务已提交")
        offMain { eventually { workspace(seeded.project.id)?.versions?.firstOrNull { it.kind == "version_edit" } } }
    }

    @Test
    fun aFailedGenerationIsRetriedFromItsRecovery() {
        api.failNextStoryVideo()
        val seeded = seedProject("海港的傍晚") { workspace -> workspace.activeJobs.any { it.status == CreationJobStatus.FAILED } }
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        clickText("海港的傍晚")
        // The failed job's card lies below the chat's messages.
        waitUntil { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("查看恢复")) }.isSuccess }
        compose.onNodeWithText("查看恢复").performClick()
        waitForTag("generation_recovery_panel")
        waitForText("获取重试报价")
        compose.onNodeWithText("获取重试报价").performClick()
        waitForText("使用当前报价重试")
        compose.onNodeWithText("使用当前报价重试").performClick()
        // The failed job made no version: the retry's job makes one.
        offMain { eventually { workspace(seeded.project.id)?.versions?.firstOrNull() } }
    }

    @After
    fun stopApp() {
        WorkManagerTestInitHelper.closeWorkDatabase()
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
