package me.quanebex.colorprism2.feature.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.ProviderRegistry
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.feature.settings.data.SettingsStore
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.llm.LlmStandInServer

/**
 * The settings jobs as a user runs them from Home's gear, with the real Application, Koin graph
 * and DataStore, against the creation API stand-in and the LLM stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ColorPrismApplication::class)
class SettingsScreensTest {
    /**
     * Launches MainActivity, whose home screen openSettings waits for.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until at least count nodes show the text, matching the whole text unless substring is
     * set.
     */
    private fun waitForText(text: String, count: Int = 1, substring: Boolean = false) = compose.waitUntil(TIMEOUT_MILLIS) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size >= count
    }

    /**
     * Finds an editable node whose text includes the label, so a field is reached by its label.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Scrolls first, so the click lands on a node that may start below the visible area.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits for the home tag, taps the gear by its content description and waits for the settings
     * list's provider entry.
     */
    private fun openSettings() {
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("home").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("模型服务提供商")
    }

    /**
     * Opens the provider entry from settings and waits for the add button's tag, which marks the
     * provider list.
     */
    private fun openProviders() {
        openSettings()
        compose.onNodeWithText("模型服务提供商").performClick()
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("provider_add").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads the registry from the running Koin graph on each call, since each test's Application
     * builds a new graph.
     */
    private fun registry() = GlobalContext.get().get<ProviderRegistry>()

    @Test
    fun addsAnOpenAiCompatibleProviderThatTheListAndTheRegistryShow() {
        openProviders()
        compose.onNodeWithTag("provider_add").performClick()
        compose.onNodeWithTag("provider_add_OpenAICompatible").performClick()
        // The new provider's editor is seeded with its type's name.
        waitForText("OpenAI Compatible")
        field("名称").performTextReplacement("替身服务")
        field("API Key").performTextReplacement(API_KEY)
        field("Base URL").performTextReplacement("${llm.baseUrl}/compatible/api")

        compose.onNodeWithText("模型").performClick()
        waitForText("添加模型")
        compose.onNodeWithText("添加模型").performClick()
        field("模型 ID").performTextReplacement("chat-model")
        // The dialog may reach below the small test screen, so its button is pressed by its action.
        compose.onNodeWithText("确定").performSemanticsAction(SemanticsActions.OnClick)
        // The new model row shows its id with a capability summary; a substring match allows for
        // text around it.
        waitForText("chat-model · chat · text→text", substring = true)

        compose.onNodeWithText("配置").performClick()
        waitForText("保存")
        click("保存")

        // Back on the list, which reads the stored providers, and in the registry that
        // SettingsBootstrap fills from the same store.
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("provider_list").fetchSemanticsNodes().isNotEmpty() }
        waitForText("替身服务")
        compose.waitUntil(TIMEOUT_MILLIS) { registry().all().any { it.setting.name == "替身服务" } }
        // single fails if the name matches no entry or more than one.
        val stored = registry().all().single { it.setting.name == "替身服务" }.setting as ProviderSetting.OpenAICompatible
        assertEquals("${llm.baseUrl}/compatible/api", stored.baseUrl)
        assertEquals(listOf("chat-model"), stored.models.map { it.modelId })
        // The stored id serves as the assertion message; ids made for this provider type begin
        // with compat-.
        assertTrue(stored.id, stored.id.startsWith("compat-"))
    }

    @Test
    fun connectionTestPassesItsThreeChecksAndShowsTheRefusedKey() {
        runBlocking {
            // Seeds the store before the UI opens, so the list shows this provider under its
            // id-based tag.
            GlobalContext.get().get<SettingsStore>().setProviders(
                listOf(
                    ProviderSetting.OpenAICompatible(
                        id = "compat-standin",
                        name = "替身兼容服务",
                        apiKey = API_KEY,
                        baseUrl = "${llm.baseUrl}/compatible/api",
                        models = listOf(Model(modelId = "chat-model", displayName = "Chat")),
                    ),
                ),
            )
        }
        openProviders()
        // Opening a stored provider waits for the stored list instead of leaving the editor.
        compose.onNodeWithTag("provider_compat-standin").performClick()
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodes(hasSetTextAction() and hasText("替身兼容服务")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("测试连接").performScrollTo().performClick()
        compose.onNodeWithText("Run all").performClick()
        // Plain, streamed and tool call each succeed; the first two show the stand-in's answer.
        waitForText("✓", count = 3)
        assertEquals(2, compose.onAllNodesWithText("[chat-model] Reply with one short sentence.").fetchSemanticsNodes().size)
        compose.onNodeWithText("get_current_time").assertExists()
        compose.onNodeWithText("Close").performClick()

        // The wrong key is only typed into the editor, not saved, and the next test run uses it.
        field("API Key").performTextReplacement("wrong-key")
        compose.onNodeWithContentDescription("测试连接").performScrollTo().performClick()
        compose.onNodeWithText("Run all").performClick()
        waitForText("HTTP 401: Incorrect API key provided.", count = 3)
        assertEquals(0, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)
    }

    @Test
    fun creationModelProfilePatchReachesTheCreationApi() {
        openSettings()
        compose.onNodeWithText("模型资料库").performClick()
        waitForText("当前生效：stand-in-director · 默认配置")

        field("模型名称").performTextReplacement("patched-director")
        // Saving patches one field for this device, so the effective line counts one override.
        click("保存本设备配置")
        waitForText("当前生效：patched-director · 本设备已覆盖 1 项")
        waitForText("已保存，仅本设备后续任务生效")

        // Opening the page again loads the profile from the server.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForText("模型资料库")
        compose.onNodeWithText("模型资料库").performClick()
        waitForText("当前生效：patched-director · 本设备已覆盖 1 项")

        // Choosing the other role loads that role's profile.
        compose.onNodeWithText("视频生成").performClick()
        waitForText("当前生效：stand-in-video · 默认配置")
    }

    @After
    fun stopApp() {
        // Koin refuses to start while a context is running, so the next test's Application needs
        // this stop.
        stopKoin()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 60_000L
        private const val API_KEY = "sk-stand-in"
        private lateinit var api: CreationApiStandIn
        private lateinit var llm: LlmStandInServer

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            AndroidKeyStoreStandIn.install()
            api = CreationApiStandIn().start()
            System.setProperty(CreationApiStandIn.BASE_URL_PROPERTY, api.baseUrl)
            llm = LlmStandInServer(API_KEY).start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() {
            // Closes the servers in the reverse order of their start.
            llm.close()
            api.close()
        }
    }
}
