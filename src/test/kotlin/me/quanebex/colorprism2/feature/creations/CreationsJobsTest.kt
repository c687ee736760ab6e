/*
 * Drives MainActivity under Robolectric through creation flows end to end: listing projects,
 * playing, continuing and exporting a version, making a template project from photos, critique,
 * trim and cut, and retrying a failed job. Order of setup matters: the class hook installs
 * AndroidKeyStoreStandIn, starts CreationApiStandIn and sets its base URL property before any
 * test's activity launches, then each test's @Before registers the media store provider and routes
 * WorkManager through its test driver. Every wait goes through waitUntil, whose polls call
 * runWork, so enqueued work and the server's jobs move only while a test is waiting. Seeding runs
 * through offMain, so suspend repository calls block off the main thread while the main thread
 * keeps polling.
 */
package me.quanebex.colorprism2.feature.creations

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextInput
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
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.pickTwoImages
import me.quanebex.colorprism2.closeWorkDatabaseWhenIdle
import me.quanebex.colorprism2.runEnqueuedWork
import me.quanebex.colorprism2.eventually
import me.quanebex.colorprism2.offMain
import me.quanebex.colorprism2.runWorkThroughTestDriver
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.creation.api.TemplateRepository
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.robolectric.Robolectric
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
 * API and media store stand-ins. Projects, versions and a template are made through the app's own
 * repositories (the outbox runs on WorkManager's test driver with the app's worker factory); the
 * stand-in only decides that one video job fails.
 */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: on Robolectric's default one the photo screen's continue button lies below its bottom edge.
@Config(application = ColorPrismApplication::class, shadows = [StubImageDecoderShadow::class], qualifiers = "w360dp-h780dp")
class CreationsJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun runOutboxThroughTestDriver() {
        // Registers StubMediaStoreProvider under MediaStore.AUTHORITY, so the activity's content
        // resolver reaches it, including the export test's query; runWorkThroughTestDriver then
        // ties the app's WorkManager to the test driver, so enqueued work waits until runWork lets
        // it run.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        runWorkThroughTestDriver(compose.activity.application as ColorPrismApplication)
    }

    /**
     * Looked up in Koin on every access instead of being kept, because stopApp stops the Koin
     * context after each test and the next activity brings a new one.
     */
    private val repository: CreationRepository get() = GlobalContext.get().get()

    /** Lets enqueued work run now, as when its constraints and delay are met, and moves the stand-in's jobs one step. */
    private fun runWork() {
        // Work runs before the poll, so jobs that the outbox has just sent to the server can move
        // one step within the same call.
        runEnqueuedWork(compose.activity.application)
        api.pollAll()
    }

    /**
     * Polls up to TIMEOUT_MILLIS, calling runWork before each check, and fails the test with a
     * timeout if condition never holds.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(TIMEOUT_MILLIS) { runWork(); condition() }

    /**
     * Matches the text as a substring, so a status line that only contains it also counts.
     */
    private fun waitForText(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTag(tag: String) = waitUntil { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Runs [block] off the main thread while the work and the stand-in's jobs move on, and gives its value. */
    private fun <T : Any> offMain(block: suspend () -> T): T = compose.offMain(::runWork, block)

    /**
     * Gives null for any non-Success refresh, so callers inside eventually treat a failed refresh
     * like a workspace that is not ready yet.
     */
    private suspend fun workspace(projectId: ProjectId): ProjectWorkspace? =
        (repository.refresh(projectId) as? CreationResult.Success)?.value

    /** A project planned from [title] through the app's commands. */
    private suspend fun plannedProject(title: String): ProjectWorkspace {
        // The submit's result is not used: the project only becomes visible once the outbox has
        // sent the command.
        repository.submit(CreationAction.CreateProject(title, ProjectOrigin.HOME_IDEA, null, operation()))
        // The id is found by title in the project list; firstOrNull takes the first match, so each
        // test seeds a title of its own.
        val projectId = eventually {
            (repository.refreshProjects() as? CreationResult.Success)?.value?.firstOrNull { it.title == title }?.id
        }
        // Sent only once the project shows up on the server, so planning names an id that exists.
        repository.submit(CreationAction.StartInitialPlanning(projectId, 1, operation(), 2))
        // Counts as planned once the draft has at least one scene; a draft with none, or no draft,
        // keeps eventually waiting.
        return eventually { workspace(projectId)?.takeIf { it.draft?.scenes?.isNotEmpty() == true } }
    }

    /** A project planned from [title] and sent to rendering once, through the app's commands; [done] says when it is ready. */
    private fun seedProject(title: String, done: (ProjectWorkspace) -> Boolean): ProjectWorkspace {
        // Seeding starts only after the activity shows its home screen.
        waitForTag("home")
        return offMain {
            val planned = plannedProject(title)
            val projectId = planned.project.id
            val revision = planned.project.currentRevision
            // The quote is asked for the planned revision; the cast makes a failed quote end the
            // test with a ClassCastException.
            val quote = (repository.requestGenerationQuote(projectId, revision) as CreationResult.Success).value
            // The generation names the quote's id and the same revision it was quoted for.
            repository.submit(CreationAction.SubmitGeneration(projectId, quote.id, revision, operation()))
            // done decides what ready means: the playback tests wait for a version, the recovery
            // test for a failed job.
            eventually { workspace(projectId)?.takeIf(done) }
        }
    }

    /**
     * A new random id for each command, so no two submissions share one.
     */
    private fun operation() = ClientOperationId("op-" + UUID.randomUUID())

    /**
     * click waits for the title and scrolls the list to it before tapping.
     */
    private fun openFromCreations(title: String) {
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        clickText(title)
    }

    /**
     * Depth-first search from the window's decor view for the first PlayerView; it is an Android
     * view, so its player is only reachable through the view tree, not through Compose semantics.
     */
    private fun playerView(view: View = compose.activity.window.decorView): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }

    private fun clickTag(tag: String) = click(hasTestTag(tag))

    private fun clickText(text: String) = click(hasText(text))

    /** Waits until [block] gives a value on the main thread. */
    private fun <T : Any> waitForValue(block: () -> T?): T {
        // Captured by the polling lambda and overwritten on each poll.
        var value: T? = null
        waitUntil { value = block(); value != null }
        // Cannot throw: waitUntil only returns after a poll that left value non-null, and
        // otherwise fails on timeout.
        return value!!
    }

    /** Waits for the node, scrolls to it where it lies in a scrolled list, and clicks it. */
    private fun click(matcher: SemanticsMatcher) {
        // First waits for at least one match; the later onNode calls still need exactly one, so a
        // duplicate match fails the test.
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls only when the node sits under a scrollable ancestor, since performScrollTo fails
        // for a node with none.
        if (compose.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(matcher).performScrollTo()
        }
        compose.onNode(matcher).performClick()
    }

    @Test
    fun listShowsTheServersProjectsAndAVersionPlaysItsSignedUrlThenContinues() {
        val seeded = seedProject("晨跑的街角") { it.versions.isNotEmpty() }
        // single() also asserts that the seeding made exactly one version.
        val version = seeded.versions.single()
        openFromCreations("晨跑的街角")
        waitForTag("version_player")
        // Null until the player exists and has a media item, so the wait covers the player's
        // setup.
        val uri = waitForValue { playerView()?.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
        // The URL must start with the server's base URL and media/versions/<version
        // id>.mp4?expires=, and carry a sig parameter after it.
        assertTrue(uri, uri.startsWith(api.baseUrl + "media/versions/${version.id.value}.mp4?expires="))
        assertTrue(uri, "&sig=" in uri)
        // Continue: the version becomes the project's next draft revision and its chat opens.
        clickTag("version_continue")
        waitForChat()
        // Passes once the server's current revision is above the one seeded.
        offMain { eventually { workspace(seeded.project.id)?.takeIf { it.project.currentRevision > seeded.project.currentRevision } } }
    }

    @Test
    fun backFromAVersionOpensItsChatWithTheVersionReferencedInTheNextMessage() {
        val seeded = seedProject("湖边的长椅") { it.versions.isNotEmpty() }
        openFromCreations("湖边的长椅")
        waitForTag("version_player")
        // Back from the player leads to the project's chat, not to the list.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForChat()
        // The chat has a single text field, which onNode requires.
        compose.onNode(hasSetTextAction()).performTextInput("节奏再快一点")
        // The send button is matched by its content description and only once enabled, after the
        // text is in.
        click(hasContentDescription("发送消息") and isEnabled())
        val reference = MessageReference.Version(seeded.versions.single().id)
        // The next message sent must carry a Version reference to the seeded version.
        offMain { eventually { workspace(seeded.project.id)?.messages?.firstOrNull { reference in it.references } } }
    }

    @Test
    fun aDraftWithNoVersionOpensItsChatFromTheList() {
        waitForTag("home")
        // Planned only, with no generation, so the project has no version.
        offMain { plannedProject("窗台的猫") }
        openFromCreations("窗台的猫")
        waitForChat()
    }

    /**
     * The chat counts as open once its send button's content description is in the tree.
     */
    private fun waitForChat() = waitUntil { compose.onAllNodesWithContentDescription("发送消息").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aVersionIsExportedAsAMediaStoreRow() {
        seedProject("雪地的脚印") { it.versions.isNotEmpty() }
        openFromCreations("雪地的脚印")
        clickTag("version_save")
        // The row is published (no longer pending) under Movies/ColorPrism, with the video's bytes.
        val columns = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE)
        // Each poll queries every video row again, since saving ends asynchronously; !! fails the
        // test on a null cursor and use closes it.
        waitUntil {
            compose.activity.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use { row ->
                generateSequence { row.takeIf { it.moveToNext() } }.any {
                    it.getString(0) == "Movies/ColorPrism/" && it.getString(1) == "video/mp4" && it.getInt(2) == 0 && it.getLong(3) > 0
                }
            }
        }
        // Share: one chooser, sending the saved row's video.
        clickTag("version_share")
        // nextStartedActivity takes the oldest recorded start and removes it from the queue.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        // A second start would be left in the queue, so null means only the chooser was started.
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }

    @Test
    fun aTemplateProjectMadeFromTwoPhotosOpensItsChat() {
        waitForTag("home")
        // The template is built from a planned project through TemplateRepository, so the server
        // lists it under its templateId.
        val template = offMain {
            val source = plannedProject("山间小路")
            val created = GlobalContext.get().get<TemplateRepository>()
                .create(source.project.id, "出发与抵达", "慢-快", listOf("出发的照片", "抵达的照片"), operation())
            (created as CreationResult.Success).value
        }
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        clickTag("creations_use_template")
        // The template's row is tagged with its templateId.
        clickTag("template_${template.templateId.value}")
        clickTag("template_choose_photos")
        compose.pickTwoImages()
        // Consent is ticked before start_creation is pressed.
        compose.onNodeWithTag("cloud_processing_consent").performClick()
        clickTag("start_creation")
        clickTag("continue_creation")
        // The title is typed only after confirm is enabled, so the field is on screen.
        waitUntil { compose.onAllNodes(hasTestTag("template_confirm") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("template_project_title").performTextInput("我的旅程")
        compose.onNodeWithTag("template_confirm").performClick()
        waitForChat()
        // The new project shows up on the server under the typed title.
        offMain { eventually { (repository.refreshProjects() as? CreationResult.Success)?.value?.firstOrNull { it.title == "我的旅程" } } }
    }

    @Test
    fun aVersionIsCritiquedTrimmedAndRecut() {
        val seeded = seedProject("雨后的花园") { it.versions.isNotEmpty() }
        openFromCreations("雨后的花园")
        // Critique: quote, consent where the server asks for it, the job, then its result.
        clickTag("version_critique_open")
        // The server may or may not ask for consent, so either the confirm button or the result
        // card ends the wait.
        waitUntil {
            compose.onAllNodesWithTag("version_critique_confirm").fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithTag("version_critique_result_card").fetchSemanticsNodes().isNotEmpty()
        }
        // Taps confirm only when it was shown; otherwise the result is already there.
        if (compose.onAllNodesWithTag("version_critique_confirm").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithTag("version_critique_confirm").performScrollTo().performClick()
        }
        waitForTag("version_critique_result_card")
        // Quick trim: the edit quote, then the edit job that the server makes.
        clickTag("version_advanced_edit_toggle")
        clickText("检查裁剪条件")
        clickText("确认生成剪辑")
        waitForText("剪辑任务已提交")
        // The edit job's output is a version whose kind is version_edit.
        offMain { eventually { workspace(seeded.project.id)?.versions?.firstOrNull { it.kind == "version_edit" } } }
        // Cut: the version's first cut lists its two shots; moving the first down is saved, quoted and exported.
        val cuts = GlobalContext.get().get<CutRevisionRepository>()
        val versionId = seeded.versions.single().id
        waitForTag("cut_item_2")
        // Loaded after the list shows, before any move, as the baseline.
        val firstCut = offMain { (cuts.loadLatest(versionId) as CreationResult.Success).value }
        // The move-down button is matched inside the first item's node, so the second item's
        // button is not taken.
        click(hasText("下移") and hasAnyAncestor(hasTestTag("cut_item_1")))
        // Save, quote and export each become enabled only after the step before has finished, so
        // each click waits for its button.
        clickWhenEnabled("cut_save")
        clickWhenEnabled("cut_export_quote")
        clickWhenEnabled("cut_export")
        waitForText("剪辑导出已提交")
        val saved = offMain { (cuts.loadLatest(versionId) as CreationResult.Success).value }
        // With two shots, moving the first down swaps them: [s1, s2] is saved as [s2, s1].
        assertEquals(firstCut.items.map { it.sceneId }.reversed(), saved.items.map { it.sceneId })
        // The export job's output is a version whose kind is cut_export.
        offMain { eventually { workspace(seeded.project.id)?.versions?.firstOrNull { it.kind == "cut_export" } } }
    }

    private fun clickWhenEnabled(tag: String) {
        // Same as clickTag, but the wait also needs the button enabled.
        waitUntil { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        clickTag(tag)
    }

    @Test
    fun aFailedGenerationIsRetriedFromItsRecovery() {
        // Set before seeding, so the seeded generation's video job is the one that fails; done
        // then waits for a FAILED active job.
        api.failNextStoryVideo()
        val seeded = seedProject("海港的傍晚") { workspace -> workspace.activeJobs.any { it.status == CreationJobStatus.FAILED } }
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        clickText("海港的傍晚")
        // The failed job's card lies below the chat's messages.
        waitUntil { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("查看恢复")) }.isSuccess }
        compose.onNodeWithText("查看恢复").performClick()
        waitForTag("generation_recovery_panel")
        // The failed job made no version: the retry's job makes one. The screen's own first load
        // may land after a quote and set the panel back to its quote button: a user taps again.
        val version = AtomicReference<Any?>()
        // A separate coroutine on IO polls the server while the main thread keeps tapping; the
        // AtomicReference carries its result across threads.
        val poll = CoroutineScope(Dispatchers.IO).launch { version.set(eventually { workspace(seeded.project.id)?.versions?.firstOrNull() }) }
        try {
            // Each poll taps whichever of the two retry buttons is shown first in list order, so a
            // panel that falls back to its quote button is tapped again.
            waitUntil {
                listOf("获取重试报价", "使用当前报价重试").firstOrNull { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
                    ?.let { compose.onNodeWithText(it).performClick() }
                version.get() != null
            }
        } finally {
            // Cancelled in finally, so the polling coroutine does not outlive a test that times
            // out.
            poll.cancel()
        }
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
         * Started once for the whole class and shared by every test.
         */
        private lateinit var api: CreationApiStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            // Installed, and the server started, before any test's activity launches.
            AndroidKeyStoreStandIn.install()
            api = CreationApiStandIn().start()
            // The property names the running server's base URL.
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
