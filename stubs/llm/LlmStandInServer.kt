/*
 * Stand-in for the LLM providers' HTTP APIs that the app's ai package calls: OpenAI chat
 * completions and responses, Anthropic messages, Google generateContent / streamGenerateContent,
 * and OpenAI-compatible servers (chat completions at any path under `/compatible/`, or at any
 * path ending in `/chat/completions`). It is not a model: a plain server on loopback (the JDK's
 * com.sun.net.httpserver, on a free port) that answers in each wire format, plain and streamed
 * as server-sent events, by restating the request's last user message after the requested
 * model's name, or, when the request offers tools, with a call of the first tool carrying that
 * text. A wrong API key gets the provider's own error shape.
 */
package stubs.llm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class LlmStandInServer(private val apiKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val ids = AtomicInteger()

    /** Root of the server; a provider's base URL is this plus any path, e.g. `/v1`. */
    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): LlmStandInServer {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = executor
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdown()
    }

    /** What one request asks, read the same way from each wire format. */
    private class Ask(val model: String, val texts: List<String>, val lastUserText: String, val tool: String?) {
        /**
         * Counts whitespace-separated words, so "hello there" gives 2. The providers count model
         * tokens with their own tokenizers, which usually give different numbers.
         */
        val promptTokens get() = texts.sumOf { words(it) }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty()
        val body = exchange.requestBody.readBytes().decodeToString()
            .takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as? JsonObject } ?: JsonObject(emptyMap())
        val header = { name: String -> exchange.requestHeaders.getFirst(name) }
        when {
            ":generateContent" in path || ":streamGenerateContent" in path -> {
                val key = header("x-goog-api-key") ?: query.split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
                if (key != apiKey) {
                    return json(exchange, 400, buildJsonObject {
                        putJsonObject("error") {
                            put("code", 400)
                            put("message", "API key not valid. Please pass a valid API key.")
                            put("status", "INVALID_ARGUMENT")
                        }
                    })
                }
                val model = path.substringAfter("/models/").substringBefore(':')
                // Streaming is chosen from the path alone, and the alt query parameter is never
                // read, so a stream is always server-sent events. Google answers
                // streamGenerateContent without alt=sse with a JSON array instead.
                google(exchange, googleAsk(model, body), stream = ":streamGenerateContent" in path)
            }
            path.endsWith("/messages") -> {
                if (header("x-api-key") != apiKey) {
                    return json(exchange, 401, buildJsonObject {
                        put("type", "error")
                        putJsonObject("error") {
                            put("type", "authentication_error")
                            put("message", "invalid x-api-key")
                        }
                    })
                }
                // No anthropic-version header is checked here, unlike Anthropic, which rejects a
                // request that lacks one.
                anthropic(exchange, anthropicAsk(body), stream = body.bool("stream"))
            }
            path.endsWith("/responses") || path.endsWith("/chat/completions") || path.startsWith("/compatible/") -> {
                if (header("Authorization") != "Bearer $apiKey") {
                    return json(exchange, 401, openAiError("Incorrect API key provided.", "invalid_api_key"))
                }
                if (path.endsWith("/responses")) {
                    responses(exchange, responsesAsk(body), stream = body.bool("stream"))
                } else {
                    val stream = body.bool("stream") || "stream=true" in query
                    val includeUsage = (body["stream_options"] as? JsonObject)?.bool("include_usage") == true
                    chat(exchange, chatAsk(body), stream, includeUsage)
                }
            }
            else -> json(exchange, 404, openAiError("Unknown path $path", "not_found"))
        }
    }

    private fun reply(ask: Ask) = "[${ask.model}] ${ask.lastUserText}"

    private fun completionTokens(ask: Ask) = if (ask.tool != null) words(ask.lastUserText) else words(reply(ask))

    private fun toolArguments(ask: Ask) = buildJsonObject { put("text", ask.lastUserText) }

    // ── Reading requests ────────────────────────────────────────────────

    /** `content` as a string or as an array of typed blocks, of which [textType] ones count. */
    private fun contentText(content: JsonElement?, vararg textTypes: String): String = when (content) {
        is JsonPrimitive -> content.contentOrNull.orEmpty()
        is JsonArray -> content.mapNotNull { it as? JsonObject }
            .filter { it.str("type") in textTypes }.joinToString("\n") { it.str("text").orEmpty() }
        else -> ""
    }

    private fun ask(model: String, turns: List<Pair<String?, String>>, system: String?, userRole: String, tool: String?) =
        Ask(
            model = model,
            texts = listOfNotNull(system) + turns.map { it.second },
            lastUserText = turns.lastOrNull { it.first == userRole && it.second.isNotEmpty() }?.second.orEmpty(),
            tool = tool,
        )

    /**
     * tool_choice is never read, so any request with tools gets a call of the first tool, even
     * with "none". OpenAI honours "none" by answering in text.
     */
    private fun chatAsk(body: JsonObject) = ask(
        model = body.str("model").orEmpty(),
        turns = body.objects("messages").map { it.str("role") to contentText(it["content"], "text") },
        system = null,
        userRole = "user",
        tool = body.objects("tools").firstOrNull()?.let { (it["function"] as? JsonObject)?.str("name") },
    )

    private fun responsesAsk(body: JsonObject): Ask {
        val input = body["input"]
        val turns = if (input is JsonArray) {
            input.mapNotNull { it as? JsonObject }.map { it.str("role") to contentText(it["content"], "input_text", "output_text") }
        } else {
            listOf("user" to contentText(input))
        }
        return ask(body.str("model").orEmpty(), turns, body.str("instructions"), "user", body.objects("tools").firstOrNull()?.str("name"))
    }

    private fun anthropicAsk(body: JsonObject) = ask(
        model = body.str("model").orEmpty(),
        turns = body.objects("messages").map { it.str("role") to contentText(it["content"], "text") },
        system = contentText(body["system"], "text").ifEmpty { null },
        userRole = "user",
        tool = body.objects("tools").firstOrNull()?.str("name"),
    )

    private fun googleAsk(model: String, body: JsonObject) = ask(
        model = model,
        turns = body.objects("contents").map { content ->
            content.str("role") to content.objects("parts").mapNotNull { it.str("text") }.joinToString("\n")
        },
        system = (body["systemInstruction"] as? JsonObject)?.objects("parts")?.mapNotNull { it.str("text") }?.joinToString("\n"),
        userRole = "user",
        tool = body.objects("tools").flatMap { it.objects("functionDeclarations") }.firstOrNull()?.str("name"),
    )

    // ── OpenAI chat completions (and OpenAI-compatible servers) ─────────

    private fun chat(exchange: HttpExchange, ask: Ask, stream: Boolean, includeUsage: Boolean) {
        val id = "chatcmpl-${ids.incrementAndGet()}"
        val finish = if (ask.tool != null) "tool_calls" else "stop"
        val usage = buildJsonObject {
            put("prompt_tokens", ask.promptTokens)
            put("completion_tokens", completionTokens(ask))
            put("total_tokens", ask.promptTokens + completionTokens(ask))
        }
        fun chunk(delta: JsonObject, finishReason: String?) = buildJsonObject {
            put("id", id)
            put("object", "chat.completion.chunk")
            put("model", ask.model)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    put("delta", delta)
                    put("finish_reason", JsonPrimitive(finishReason))
                }
            }
        }
        fun toolCall(arguments: String, first: Boolean) = buildJsonObject {
            put("index", 0)
            if (first) {
                put("id", "call_$id")
                put("type", "function")
            }
            putJsonObject("function") {
                if (first) put("name", ask.tool)
                put("arguments", arguments)
            }
        }
        if (!stream) {
            // This object has no created timestamp, which OpenAI's chat.completion objects
            // include.
            return json(exchange, 200, buildJsonObject {
                put("id", id)
                put("object", "chat.completion")
                put("model", ask.model)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant")
                            if (ask.tool == null) {
                                put("content", reply(ask))
                            } else {
                                put("content", JsonNull)
                                putJsonArray("tool_calls") { add(toolCall(toolArguments(ask).toString(), first = true)) }
                            }
                        }
                        put("finish_reason", finish)
                    }
                }
                put("usage", usage)
            })
        }
        sse(exchange) { send ->
            send(null, chunk(buildJsonObject { put("role", "assistant"); put("content", "") }, null).toString())
            if (ask.tool == null) {
                pieces(reply(ask)).forEach { send(null, chunk(buildJsonObject { put("content", it) }, null).toString()) }
            } else {
                // The arguments arrive in two fragments, as a real server splits them.
                val arguments = toolArguments(ask).toString()
                val half = arguments.length / 2
                listOf(arguments.take(half), arguments.drop(half)).forEachIndexed { index, fragment ->
                    val delta = buildJsonObject { putJsonArray("tool_calls") { add(toolCall(fragment, first = index == 0)) } }
                    send(null, chunk(delta, null).toString())
                }
            }
            send(null, chunk(JsonObject(emptyMap()), finish).toString())
            if (includeUsage) {
                send(null, buildJsonObject {
                    put("id", id)
                    put("object", "chat.completion.chunk")
                    put("model", ask.model)
                    putJsonArray("choices") {}
                    put("usage", usage)
                }.toString())
            }
            send(null, "[DONE]")
        }
    }

    // ── OpenAI responses ────────────────────────────────────────────────

    private fun responses(exchange: HttpExchange, ask: Ask, stream: Boolean) {
        val id = "resp_${ids.incrementAndGet()}"
        val item = if (ask.tool == null) {
            buildJsonObject {
                put("type", "message")
                put("id", "msg_$id")
                put("role", "assistant")
                putJsonArray("content") {
                    addJsonObject {
                        put("type", "output_text")
                        put("text", reply(ask))
                    }
                }
            }
        } else {
            buildJsonObject {
                put("type", "function_call")
                put("id", "fc_$id")
                put("call_id", "call_$id")
                put("name", ask.tool)
                put("arguments", toolArguments(ask).toString())
            }
        }
        fun response(status: String, output: List<JsonObject>) = buildJsonObject {
            put("id", id)
            put("object", "response")
            put("status", status)
            put("model", ask.model)
            put("output", JsonArray(output))
            if (status == "completed") {
                putJsonObject("usage") {
                    put("input_tokens", ask.promptTokens)
                    put("output_tokens", completionTokens(ask))
                    put("total_tokens", ask.promptTokens + completionTokens(ask))
                }
            }
        }
        if (!stream) return json(exchange, 200, response("completed", listOf(item)))
        sse(exchange) { send ->
            fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
                send(type, buildJsonObject { put("type", type); fill() }.toString())
            // Only these events are sent. OpenAI's stream also has events such as
            // response.in_progress, response.output_item.added and response.content_part.added,
            // and response.function_call_arguments.delta for a function call, none of which appear
            // here.
            event("response.created") { put("response", response("in_progress", emptyList())) }
            if (ask.tool == null) {
                pieces(reply(ask)).forEach { piece ->
                    event("response.output_text.delta") {
                        put("output_index", 0)
                        put("content_index", 0)
                        put("delta", piece)
                    }
                }
                event("response.output_text.done") {
                    put("output_index", 0)
                    put("content_index", 0)
                    put("text", reply(ask))
                }
            }
            event("response.output_item.done") {
                put("output_index", 0)
                put("item", item)
            }
            event("response.completed") { put("response", response("completed", listOf(item))) }
        }
    }

    // ── Anthropic messages ──────────────────────────────────────────────

    private fun anthropic(exchange: HttpExchange, ask: Ask, stream: Boolean) {
        val id = "msg_${ids.incrementAndGet()}"
        val stopReason = if (ask.tool != null) "tool_use" else "end_turn"
        val block = if (ask.tool == null) {
            buildJsonObject {
                put("type", "text")
                put("text", reply(ask))
            }
        } else {
            buildJsonObject {
                put("type", "tool_use")
                put("id", "toolu_$id")
                put("name", ask.tool)
                put("input", toolArguments(ask))
            }
        }
        if (!stream) {
            return json(exchange, 200, buildJsonObject {
                put("id", id)
                put("type", "message")
                put("role", "assistant")
                put("model", ask.model)
                putJsonArray("content") { add(block) }
                put("stop_reason", stopReason)
                putJsonObject("usage") {
                    put("input_tokens", ask.promptTokens)
                    put("output_tokens", completionTokens(ask))
                }
            })
        }
        // No ping events are sent here, although Anthropic's streams may carry them between the
        // other events.
        sse(exchange) { send ->
            fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
                send(type, buildJsonObject { put("type", type); fill() }.toString())
            event("message_start") {
                putJsonObject("message") {
                    put("id", id)
                    put("type", "message")
                    put("role", "assistant")
                    put("model", ask.model)
                    putJsonArray("content") {}
                    putJsonObject("usage") {
                        put("input_tokens", ask.promptTokens)
                        put("output_tokens", 1)
                    }
                }
            }
            event("content_block_start") {
                put("index", 0)
                put("content_block", if (ask.tool == null) {
                    buildJsonObject { put("type", "text"); put("text", "") }
                } else {
                    JsonObject(block + ("input" to JsonObject(emptyMap())))
                })
            }
            val deltas = if (ask.tool == null) {
                pieces(reply(ask)).map { buildJsonObject { put("type", "text_delta"); put("text", it) } }
            } else {
                toolArguments(ask).toString().chunked(8).map { buildJsonObject { put("type", "input_json_delta"); put("partial_json", it) } }
            }
            deltas.forEach { delta ->
                event("content_block_delta") {
                    put("index", 0)
                    put("delta", delta)
                }
            }
            event("content_block_stop") { put("index", 0) }
            event("message_delta") {
                putJsonObject("delta") { put("stop_reason", stopReason) }
                putJsonObject("usage") { put("output_tokens", completionTokens(ask)) }
            }
            event("message_stop") {}
        }
    }

    // ── Google generateContent / streamGenerateContent ──────────────────

    private fun google(exchange: HttpExchange, ask: Ask, stream: Boolean) {
        val id = "gen-${ids.incrementAndGet()}"
        fun response(parts: List<JsonObject>, last: Boolean) = buildJsonObject {
            putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        put("parts", JsonArray(parts))
                    }
                    if (last) put("finishReason", "STOP")
                    put("index", 0)
                }
            }
            if (last) {
                putJsonObject("usageMetadata") {
                    put("promptTokenCount", ask.promptTokens)
                    put("candidatesTokenCount", completionTokens(ask))
                    put("totalTokenCount", ask.promptTokens + completionTokens(ask))
                }
            }
            put("modelVersion", ask.model)
            put("responseId", id)
        }
        val parts = if (ask.tool == null) {
            pieces(reply(ask)).map { buildJsonObject { put("text", it) } }
        } else {
            listOf(buildJsonObject {
                putJsonObject("functionCall") {
                    put("name", ask.tool)
                    put("args", toolArguments(ask))
                }
            })
        }
        if (!stream) {
            val whole = if (ask.tool == null) listOf(buildJsonObject { put("text", reply(ask)) }) else parts
            return json(exchange, 200, response(whole, last = true))
        }
        // alt=sse: data-only events, one response object each; the stream ends with the connection.
        sse(exchange) { send ->
            parts.forEachIndexed { index, part -> send(null, response(listOf(part), last = index == parts.lastIndex).toString()) }
        }
    }

    // ── Writing replies ─────────────────────────────────────────────────

    private fun openAiError(message: String, code: String) = buildJsonObject {
        putJsonObject("error") {
            put("message", message)
            put("type", "invalid_request_error")
            put("param", JsonNull)
            put("code", code)
        }
    }

    private fun json(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sse(exchange: HttpExchange, write: (send: (event: String?, data: String) -> Unit) -> Unit) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        write { event, data ->
            val text = (if (event != null) "event: $event\n" else "") + "data: $data\n\n"
            out.write(text.encodeToByteArray())
            out.flush()
        }
    }

    private companion object {
        fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

        /** The reply cut after each space, so a stream sends it word by word. */
        fun pieces(text: String): List<String> = Regex("\\S*\\s*").findAll(text).map { it.value }.filter { it.isNotEmpty() }.toList()

        fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

        fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull == true

        fun JsonObject.objects(key: String) = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    }
}
