package me.quanebex.colorprism2.ai

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.quanebex.colorprism2.ai.provider.InMemoryProviderRegistry
import me.quanebex.colorprism2.ai.provider.Modality
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.createProvider
import me.quanebex.colorprism2.ai.provider.providers.ProviderHttpException
import me.quanebex.colorprism2.creation.core.LoopbackServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.llm.LlmStandInServer

class DefaultAIClientTest {
    /**
     * JUnit makes a new instance per test, so each test starts its own server, and stopServer
     * closes it.
     */
    private val server = LlmStandInServer(API_KEY).start()

    @After
    fun stopServer() = server.close()

    /** Built as di/AppModule.kt builds it, with the providers registered as SettingsBootstrap does. */
    private fun clientFor(vararg settings: ProviderSetting): AIClient {
        val registry = InMemoryProviderRegistry()
        registry.replaceAll(settings.map(::createProvider))
        return DefaultAIClient(registry = registry)
    }

    /** A jsonSchema makes complete answer in one piece; without one it streams. */
    private fun assertAnswersPlainAndStreamed(setting: ProviderSetting) = runBlocking {
        val client = clientFor(setting)

        val single = client.complete(
            AIRequest(parts = listOf(AIPart.Text("画一只猫 plain")), jsonSchema = SCHEMA),
        ) as AIResponse.Single
        // The expected text is the prompt prefixed by the model id in brackets, which shows the
        // request reached chat-model.
        assertEquals("[chat-model] 画一只猫 plain", single.text)
        // Two prompt tokens without a system prompt; the streamed case below counts three.
        assertEquals(Usage(promptTokens = 2, completionTokens = 3), single.usage)

        val stream = client.complete(
            AIRequest(system = "你是导演", parts = listOf(AIPart.Text("拍一段海边 streamed"))),
        ) as AIResponse.Stream
        val chunks = stream.chunks.toList()
        // Only Delta chunks carry text; joined in order they must give the same echo as the single
        // answer.
        val text = chunks.filterIsInstance<AIChunk.Delta>().joinToString("") { it.text }
        assertEquals("[chat-model] 拍一段海边 streamed", text)
        // The system prompt is counted too, so it reached the server.
        assertEquals(AIChunk.Done(Usage(promptTokens = 3, completionTokens = 3)), chunks.last())
    }

    @Test
    fun openAiChatCompletionsPlainAndStreamed() =
        assertAnswersPlainAndStreamed(ProviderSetting.OpenAI("openai", models = CHAT, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1"))

    @Test
    fun openAiResponsesApiPlainAndStreamed() = assertAnswersPlainAndStreamed(
        ProviderSetting.OpenAI("openai", models = CHAT, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1", useResponseApi = true),
    )

    @Test
    fun anthropicPlainAndStreamed() =
        assertAnswersPlainAndStreamed(ProviderSetting.Anthropic("anthropic", models = CHAT, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1"))

    @Test
    fun googlePlainAndStreamed() =
        assertAnswersPlainAndStreamed(ProviderSetting.Google("google", models = CHAT, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1beta"))

    @Test
    fun openAiCompatiblePlainAndStreamed() = assertAnswersPlainAndStreamed(
        ProviderSetting.OpenAICompatible("compat", models = CHAT, apiKey = API_KEY, baseUrl = "${server.baseUrl}/compatible/api", chatCompletionsPath = "/v2/chat"),
    )

    @Test
    fun wrongKeyThrowsWhenPlainAndEndsTheStreamWithAnError() = runBlocking {
        val base = server.baseUrl
        val refused = mapOf(
            ProviderSetting.OpenAI("openai", models = CHAT, apiKey = "wrong", baseUrl = "$base/v1") to 401,
            ProviderSetting.OpenAI("responses", models = CHAT, apiKey = "wrong", baseUrl = "$base/v1", useResponseApi = true) to 401,
            ProviderSetting.Anthropic("anthropic", models = CHAT, apiKey = "wrong", baseUrl = "$base/v1") to 401,
            ProviderSetting.Google("google", models = CHAT, apiKey = "wrong", baseUrl = "$base/v1beta") to 400,
            ProviderSetting.OpenAICompatible("compat", models = CHAT, apiKey = "wrong", baseUrl = "$base/compatible") to 401,
        )
        for ((setting, status) in refused) {
            val client = clientFor(setting)
            val error = assertThrows(ProviderHttpException::class.java) {
                runBlocking { client.complete(AIRequest(parts = listOf(AIPart.Text("你好")), jsonSchema = SCHEMA)) }
            }
            assertEquals(status, error.statusCode)
            // The provider's own error text, not the raw body.
            assertTrue(error.message!!, "key" in error.message!! && "{" !in error.message!!)

            // The same refusal on the streaming path does not throw: the stream holds exactly one
            // Error chunk, carrying the exception's message.
            val stream = client.complete(AIRequest(parts = listOf(AIPart.Text("你好")))) as AIResponse.Stream
            val chunk = stream.chunks.toList().single() as AIChunk.Error
            assertEquals(error.message, chunk.message)
        }
    }

    @Test
    fun noEnabledProviderWithTheCapabilityThrows() {
        // The only provider whose model declares image input is disabled, and the enabled one
        // offers only chat-model, so a Vision request finds no provider.
        val client = clientFor(
            ProviderSetting.OpenAI("text", models = CHAT, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1"),
            ProviderSetting.Google("vision", enabled = false, models = VISION, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1beta"),
        )
        assertThrows(NoCapableProviderException::class.java) {
            runBlocking {
                client.complete(AIRequest(capability = listOf(AICapability.Vision), parts = listOf(AIPart.Image(IMAGE))))
            }
        }
    }

    @Test
    fun completeAllAnswersEachRequestFromTheProviderThatCoversIt() = runBlocking {
        val client = clientFor(
            ProviderSetting.Anthropic("text", models = CHAT, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1"),
            ProviderSetting.Google("vision", models = VISION, apiKey = API_KEY, baseUrl = "${server.baseUrl}/v1beta"),
        )
        // The answers come back in request order: the text request from the Anthropic chat model,
        // the Vision request from the Google vision model.
        val responses = client.completeAll(
            listOf(
                AIRequest(parts = listOf(AIPart.Text("第一个问题")), jsonSchema = SCHEMA),
                AIRequest(
                    capability = listOf(AICapability.Vision),
                    parts = listOf(AIPart.Image(IMAGE), AIPart.Text("这张照片")),
                    jsonSchema = SCHEMA,
                ),
            ),
        )
        assertEquals(
            listOf("[chat-model] 第一个问题", "[vision-model] 这张照片"),
            responses.map { (it as AIResponse.Single).text },
        )
    }

    /**
     * A CheapFast request, which every provider covers, is answered in one piece; its limits reach
     * the provider, and a tool result answers its call by the call's id.
     */
    @Test
    fun cheapFastRequestSendsItsLimitsAndLinksAToolResultToItsCall() = runBlocking {
        // A loopback server with one canned chat reply records the request body, so the test can
        // read exactly what the client sent.
        LoopbackServer { LoopbackServer.Reply(200, """{"choices":[{"message":{"role":"assistant","content":"好"},"finish_reason":"stop"}]}""") }.use { llm ->
            val client = clientFor(ProviderSetting.OpenAI("openai", models = CHAT, apiKey = API_KEY, baseUrl = "${llm.baseUrl}v1"))
            val request = AIRequest(
                capability = listOf(AICapability.CheapFast),
                parts = listOf(AIPart.ToolCall("weather", """{"city":"厦门"}"""), AIPart.ToolResult("weather", """{"sky":"晴"}""")),
                temperature = 0.5,
                maxTokens = 64,
            )
            assertEquals("好", (client.complete(request) as AIResponse.Single).text)

            val body = Json.parseToJsonElement(llm.requests.single().body).jsonObject
            assertEquals(0.5, body.getValue("temperature").jsonPrimitive.double, 0.0)
            assertEquals(64, body.getValue("max_tokens").jsonPrimitive.int)
            // Destructuring takes the first two messages: the tool call, then its result.
            val (call, result) = body.getValue("messages").jsonArray.map { it.jsonObject }
            val callId = call.getValue("tool_calls").jsonArray.single().jsonObject.getValue("id").jsonPrimitive.content
            assertTrue(callId.isNotEmpty())
            // The call must carry a non-empty id, and the result message must name that same id in
            // tool_call_id.
            assertEquals(callId, result.getValue("tool_call_id").jsonPrimitive.content)
        }
    }

    private companion object {
        const val API_KEY = "sk-test-key"
        const val IMAGE = "data:image/png;base64,iVBORw0KGgo="
        /**
         * An empty schema object is enough to select the single, non-streamed path.
         */
        val SCHEMA = JsonSchema("reply", JsonObject(emptyMap()))
        val CHAT = listOf(Model(modelId = "chat-model"))
        /**
         * This model declares image input besides text, unlike the model in CHAT.
         */
        val VISION = listOf(Model(modelId = "vision-model", inputModalities = listOf(Modality.TEXT, Modality.IMAGE)))
    }
}
