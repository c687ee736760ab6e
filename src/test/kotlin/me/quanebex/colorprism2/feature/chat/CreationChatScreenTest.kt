package me.quanebex.colorprism2.feature.chat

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
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.runEnqueuedWork
import me.quanebex.colorprism2.runWorkThroughTestDriver
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectOrigin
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

    /** Creates a project as the app does (an outbox command) and opens its chat from Creations. */
    private fun openNewProject(title: String) {
        waitFor { compose.onAllNodesWithTag("home") }
        val repository = GlobalContext.get().get<CreationRepository>()
        val operationId = ClientOperationId(UUID.randomUUID().toString())
        val created = AtomicReference<ProjectCreationOperationState?>()
        // Off the main thread: the outbox and Room post to the main looper, which waitUntil idles.
        CoroutineScope(Dispatchers.IO).launch {
            repository.submit(CreationAction.CreateProject(title, ProjectOrigin.HOME_IDEA, null, operationId))
            created.set(repository.observeProjectCreation(operationId).filterIsInstance<ProjectCreationOperationState.Created>().first())
        }
        compose.waitUntil(TIMEOUT_MILLIS) {
            runEnqueuedWork()
            created.get() != null
        }
        compose.onNodeWithTag("primary_navigation_creations").performClick()
        waitForText(title)
        compose.onAllNodesWithText(title).onFirst().performClick()
        waitFor { compose.onAllNodesWithContentDescription("发送消息") }
    }

    private fun sendMessage(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送消息").performClick()
    }

    /** A new project planned from one message into three shots, with the storyboard open. */
    private fun openPlannedStoryboard(title: String) {
        openNewProject(title)
        sendMessage("清晨的海边，孩子在沙滩奔跑，夕阳下的合影")
        waitForText("查看方案")
        compose.onNodeWithContentDescription("查看分镜方案").performClick()
        waitForText("分镜 · R2 · 3 镜")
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

    /** Scrolls the conversation (the screen's vertical list) to a node, once that node is in it. */
    private fun scrollConversationTo(matcher: SemanticsMatcher) = compose.waitUntil(TIMEOUT_MILLIS) {
        runEnqueuedWork()
        runCatching {
            compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .performScrollToNode(matcher)
        }.isSuccess
    }

    /** Clicks the first control showing the text, scrolled into view when it lies in a list. */
    private fun clickText(text: String, inList: Boolean = false) {
        waitFor { compose.onAllNodes(hasText(text) and hasClickAction()) }
        val control = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        if (inList) control.performScrollTo()
        control.performClick()
    }

    @Test
    fun editsAShotsTextIntoANewRevisionAndAcceptsTheAssistantsProposal() {
        openPlannedStoryboard("海边剪辑")
        // The shot's edit button is the first button on its card without a label of its own.
        val unlabelled = SemanticsMatcher("has no label") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        compose.onAllNodes(hasClickAction() and unlabelled and hasAnyAncestor(hasText("第1/3镜 · 清晨的海边", substring = true)))
            .onFirst().performScrollTo().performClick()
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

    @After
    fun stopApp() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        stopKoin()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 60_000L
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
