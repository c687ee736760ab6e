package me.quanebex.colorprism2.feature.chat

import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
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
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadRepository
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStartRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.closeWorkDatabaseWhenIdle
import me.quanebex.colorprism2.runEnqueuedWork
import me.quanebex.colorprism2.offMain
import me.quanebex.colorprism2.runWorkThroughTestDriver
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The chat workspace of a project as a user reaches it: the app's graph from MainActivity, a
 * project created through the app's CreationRepository (as Discover and the album story do) and
 * opened from Creations, against the creation API stand-in. The outbox runs through WorkManager's
 * test driver, with the app's own worker factory.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ColorPrismApplication::class)
class CreationChatScreenTest {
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

    private fun waitFor(nodes: () -> SemanticsNodeInteractionCollection) = compose.waitUntil(TIMEOUT_MILLIS) {
        runEnqueuedWork()
        nodes().fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring = substring) }

    /** Waits for what the app may only learn at its next workspace sync, letting the sync interval pass at each check. */
    private fun waitAcrossSyncs(condition: () -> Boolean) = compose.waitUntil(TIMEOUT_MILLIS) {
        runEnqueuedWork()
        compose.mainClock.advanceTimeBy(POLL_INTERVAL_MILLIS)
        condition()
    }

    private val repository get() = GlobalContext.get().get<CreationRepository>()

    /** Runs [block] off the main thread while the outbox's work runs, and gives its value. */
    private fun <T : Any> offMain(block: suspend () -> T): T = compose.offMain(::runEnqueuedWork, block)

    /** The project's draft as the server holds it, read through the app's repository. */
    private fun serverDraft(projectId: ProjectId): DraftRevision =
        offMain { (repository.refresh(projectId) as CreationResult.Success).value.draft!! }

    /** Creates a project as the app does (an outbox command) and opens its chat from Creations. */
    private fun openNewProject(title: String): ProjectId {
        waitFor { compose.onAllNodesWithTag("home") }
        val operationId = ClientOperationId(UUID.randomUUID().toString())
        val created = offMain {
            repository.submit(CreationAction.CreateProject(title, ProjectOrigin.HOME_IDEA, null, operationId))
            repository.observeProjectCreation(operationId).filterIsInstance<ProjectCreationOperationState.Created>().first()
        }
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        waitForText(title)
        compose.onAllNodesWithText(title).onFirst().performClick()
        waitFor { compose.onAllNodesWithContentDescription("发送消息") }
        return created.projectId
    }

    private fun sendMessage(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送消息").performClick()
    }

    /** A new project planned from one message into three shots, with the storyboard open. */
    private fun openPlannedStoryboard(title: String): ProjectId {
        val projectId = openNewProject(title)
        sendMessage("清晨的海边，孩子在沙滩奔跑，夕阳下的合影")
        waitForText("查看方案")
        compose.onNodeWithContentDescription("查看分镜方案").performClick()
        waitForText("分镜 · R2 · 3 镜")
        return projectId
    }

    @Test
    fun anEmptyMessageCantBeSentAndAMessageIsPlannedIntoAStoryboard() {
        openNewProject("海边旅行")
        compose.onNodeWithContentDescription("发送消息").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("发送消息").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextClearance()
        sendMessage("清晨的海边，孩子在沙滩奔跑，夕阳下的合影")
        waitForText("查看方案")
        compose.onNodeWithContentDescription("查看分镜方案").performClick()
        waitForText("分镜 · R2 · 3 镜")
    }

    @Test
    fun savesTheDraftAsATemplate() {
        openPlannedStoryboard("海边模板")
        compose.onNodeWithContentDescription("创作设置").performClick()
        compose.onNodeWithText("保存当前草稿为模板").performClick()
        waitForText("当前分镜的结构", substring = true)
        compose.onNodeWithText("保存").assertIsEnabled().performClick()
        waitForText("模板已保存")
    }

    /** Scrolls the conversation, or the storyboard when it is open (the screen's vertical list), to a node, once that node is in it. */
    private fun scrollConversationTo(matcher: SemanticsMatcher) = compose.waitUntil(TIMEOUT_MILLIS) {
        runEnqueuedWork()
        runCatching {
            compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .performScrollToNode(matcher)
        }.isSuccess
    }

    /** Clicks the first control showing the text, scrolled into view when it lies in a list. */
    private fun clickText(text: String, inList: Boolean = false, substring: Boolean = false) {
        waitFor { compose.onAllNodes(hasText(text, substring) and hasClickAction()) }
        val control = compose.onAllNodes(hasText(text, substring) and hasClickAction()).onFirst()
        if (inList) control.performScrollTo()
        control.performClick()
    }

    /** A control without a label of its own, as the storyboard's icon buttons are. */
    private val unlabelled = SemanticsMatcher("has no label") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    /** One of the icon buttons on a shot's card, which come in the order edit, up, down, delete. */
    private fun shotButton(shotTitle: String, index: Int) =
        compose.onAllNodes(hasClickAction() and unlabelled and hasAnyAncestor(hasText(shotTitle, substring = true)))[index]

    @Test
    fun editsAShotsTextIntoANewRevisionAndAcceptsTheAssistantsProposal() {
        openPlannedStoryboard("海边剪辑")
        shotButton("第1/3镜 · 清晨的海边", EDIT).performScrollTo().performClick()
        waitForText("编辑第1镜")
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput("礁石上的日出")
        clickText("保存")
        waitForText("分镜 · R3 · 3 镜")
        waitForText("第1/3镜 · 礁石上的日出")

        // A shot the user edited makes the next plan a proposal, which the user accepts.
        compose.onNodeWithContentDescription("回到对话").performClick()
        sendMessage("午后的街角，老人和猫")
        scrollConversationTo(hasText("接受"))
        clickText("接受", inList = true)
        // The card leaves once the app's sync sees the proposal accepted (opening the storyboard
        // before would end the conversation's decision coroutine); the storyboard then shows it.
        waitAcrossSyncs { compose.onAllNodesWithText("待确认的故事方向").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("查看分镜方案").performClick()
        waitForText("分镜 · R4 · 2 镜")
    }

    @Test
    fun requestsAndAdoptsAShotPreview() {
        openPlannedStoryboard("海边预览")
        clickText("生成预览", inList = true)
        clickText("采用预览", inList = true)
        waitForText("已采用预览")
        waitAcrossSyncs { compose.onAllNodesWithText("分镜 · R3 · 3 镜").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cancelsARunningGenerationThenConfirmsOneUntilTheVersionOpens() {
        openPlannedStoryboard("海边成片")
        compose.onNodeWithContentDescription("回到对话").performClick()
        scrollConversationTo(hasText("生成成片"))
        clickText("生成成片", inList = true)
        clickText("确认生成")
        scrollConversationTo(hasText("停止本次制作"))
        clickText("停止本次制作", inList = true)
        scrollConversationTo(hasText("generation_canceled", substring = true))

        scrollConversationTo(hasText("生成成片"))
        clickText("生成成片", inList = true)
        clickText("确认生成")
        scrollConversationTo(hasText("播放成片"))
        clickText("播放成片", inList = true)
        waitFor { compose.onAllNodesWithTag("version_player") }
    }

    @Test
    @Config(shadows = [StubImageDecoderShadow::class])
    fun editsAShotsDurationMaterialsAndModeThenRedoesItAndPicksATake() {
        val projectId = openPlannedStoryboard("海边素材")
        shotButton("第1/3镜", EDIT).performScrollTo().performClick()
        waitForText("编辑第1镜")
        compose.onNode(hasSetTextAction() and hasText("时长（毫秒）")).performTextReplacement("5000")
        clickText("保存")
        waitForText("分镜 · R3 · 3 镜")
        assertEquals(5_000L, serverDraft(projectId).scenes.first { it.position == 0 }.targetDurationMillis)

        // Two photos become the project's material; the first shot takes both as an image-to-video shot, then the second first.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val uploaded = offMain {
            val selection = GlobalContext.get().get<PhotoLibrary>().createSelection()
            selection.add((1..2).map { "content://media/external/images/media/$it" })
            GlobalContext.get().get<ProjectAssetUploadRepository>().start(
                ProjectAssetUploadStartRequest(projectId, 3, selection.id, selection.state.value.localAssets, consentConfirmed = true, ClientOperationId(UUID.randomUUID().toString())),
            )
            while (GlobalContext.get().get<ProjectAssetUploadRepository>().observe(projectId).first()?.status != ProjectAssetUploadStatus.READY) {
                api.pollAll()
                delay(100)
            }
            (repository.refresh(projectId) as CreationResult.Success).value
        }
        // Each photo bound to the project is a draft revision of its own.
        val revision = uploaded.draft!!.revision
        waitAcrossSyncs { compose.onAllNodesWithText("分镜 · R$revision · 3 镜").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("编辑本镜素材").onFirst().performScrollTo().performClick()
        waitFor { compose.onAllNodes(isToggleable()) }
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { compose.onAllNodes(isToggleable())[it].performClick() }
        clickText("图生视频")
        clickText("保存")
        waitForText("分镜 · R${revision + 1} · 3 镜")
        compose.onAllNodesWithContentDescription("编辑本镜素材").onFirst().performScrollTo().performClick()
        waitForText("选择本镜素材")
        // The rows' move buttons: the first row's down and the second row's up are the enabled ones.
        compose.onAllNodes(hasClickAction() and unlabelled and isEnabled() and !isToggleable() and hasAnyAncestor(isDialog())).onFirst().performClick()
        clickText("保存")
        waitForText("分镜 · R${revision + 2} · 3 镜")
        val shot = serverDraft(projectId).scenes.first { it.position == 0 }
        assertEquals(uploaded.assets.map { it.id }.reversed(), shot.bindings.sortedBy { it.position }.map { it.assetId })
        assertEquals(SceneGenerationMode.IMAGE_TO_VIDEO, shot.generationMode)
        // Moved back, the photos keep the order in which they were bound.
        compose.onAllNodesWithContentDescription("编辑本镜素材").onFirst().performScrollTo().performClick()
        waitForText("选择本镜素材")
        compose.onAllNodes(hasClickAction() and unlabelled and isEnabled() and !isToggleable() and hasAnyAncestor(isDialog())).onFirst().performClick()
        clickText("保存")
        waitForText("分镜 · R${revision + 3} · 3 镜")
        assertEquals(uploaded.assets.map { it.id }, serverDraft(projectId).scenes.first { it.position == 0 }.bindings.sortedBy { it.position }.map { it.assetId })

        // A take is a clip candidate of an image-to-video shot: redoing the shot makes one, which the user picks.
        clickText("仅重做本镜", inList = true)
        clickText("Take 1", inList = true)
        waitForText("Take 1 · 已选")
        assertEquals(shot.id, serverDraft(projectId).scenes.single { it.selectedClipCandidateId != null }.id)
    }

    @Test
    fun insertsMovesBatchDeletesShotsAndUndoesTheDelete() {
        val projectId = openPlannedStoryboard("海边分镜")
        // The header's insert button is the one unlabelled control outside the shots' cards.
        compose.onAllNodes(hasClickAction() and unlabelled and !hasAnyAncestor(hasText("镜 · ", substring = true))).onFirst().performClick()
        waitForText("分镜 · R3 · 4 镜")
        assertEquals("新分镜", serverDraft(projectId).scenes.maxBy { it.position }.title)
        scrollConversationTo(hasText("第4/4镜 · 新分镜"))
        shotButton("第4/4镜 · 新分镜", UP).performScrollTo().performClick()
        waitForText("分镜 · R4 · 4 镜")
        assertEquals(2, serverDraft(projectId).scenes.first { it.title == "新分镜" }.position)

        clickText("批量选择")
        listOf("第3/4镜", "第4/4镜").forEach { shot ->
            scrollConversationTo(hasText(shot, substring = true))
            compose.onNode(isToggleable() and hasAnyAncestor(hasText(shot, substring = true))).performScrollTo().performClick()
        }
        compose.onNodeWithContentDescription("删除所选分镜").performClick()
        waitForText("删除 2 个分镜？")
        clickText("删除")
        waitForText("分镜 · R5 · 2 镜")
        assertEquals(listOf("清晨的海边", "孩子在沙滩奔跑"), serverDraft(projectId).scenes.sortedBy { it.position }.map { it.title })

        compose.onNodeWithContentDescription("撤销本次分镜修改").performClick()
        waitForText("分镜 · R6 · 4 镜")
        assertEquals(4, serverDraft(projectId).scenes.size)
    }

    @Test
    fun savesTheChosenBackgroundMusicOnTheServer() {
        val projectId = openPlannedStoryboard("海边配乐")
        compose.onNodeWithContentDescription("创作设置").performClick()
        clickText("声音设置")
        clickText("配乐 · 30s", substring = true)
        clickText("保存")
        waitFor { compose.onAllNodesWithText("分镜 · R3", substring = true) }
        assertEquals("bgm-1", serverDraft(projectId).outputSettings.audio.bgm?.id?.value)
    }

    @After
    fun stopApp() {
        closeWorkDatabaseWhenIdle(compose.activity.application)
        stopKoin()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 60_000L
        private const val EDIT = 0
        private const val UP = 1
        /** ChatViewModel's workspace sync interval (and generation poll interval). */
        private const val POLL_INTERVAL_MILLIS = 30_000L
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
