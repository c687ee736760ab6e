/*
 * Adds a button that opens a dialog for checking that a provider connection works. The dialog
 * picks the provider's first chat model. Its Run all button launches one coroutine that runs three
 * checks in turn: plain generation, streaming and a tool call. Each check goes through runCheck,
 * which turns its outcome into a UiState. The three result states live in the dialog and feed
 * TestResultRow, while connectionTestTools builds the tool definition in the request shape each
 * provider type expects.
 */
package me.quanebex.colorprism2.feature.settings.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.ai.AIChunk
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.ModelType
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.TextGenerationParams
import me.quanebex.colorprism2.ai.provider.createProvider
import me.quanebex.colorprism2.ai.ui.UIMessage
import me.quanebex.colorprism2.ai.ui.UIMessagePart
import me.quanebex.colorprism2.ui.theme.extendColors

/**
 * 连接测试按钮 + 测试对话框。
 *
 * 测试项:
 *   - 模型:使用 [ProviderSetting.models] 中 [ModelType.CHAT] 的第一个
 *   - 测试项:Non-streaming / Streaming / Tool call
 *
 * 三项结果初始为 [UiState.Idle];确认按钮经 provider 依次运行三项检查,
 * 每行先显示 [UiState.Loading],再显示各自的 [UiState.Success] 或 [UiState.Error]。
 */
@Composable
fun ProviderConnectionTester(
    provider: ProviderSetting,
    modifier: Modifier = Modifier,
) {
    // Controls whether the dialog is shown; closing it drops the dialog from composition, so its
    // remembered results and its coroutine scope go with it.
    var showDialog by remember { mutableStateOf(false) }

    IconButton(
        onClick = { showDialog = true },
        modifier = modifier,
    ) {
        Icon(Icons.Outlined.NetworkCheck, contentDescription = "测试连接")
    }

    if (showDialog) {
        TestConnectionDialog(
            provider = provider,
            onDismiss = { showDialog = false },
        )
    }
}

@Composable
private fun TestConnectionDialog(
    provider: ProviderSetting,
    onDismiss: () -> Unit,
) {
    // Recomputed only when provider changes; it is null when the provider has no model of type
    // CHAT, and that disables Run all.
    val chatModel: Model? = remember(provider) {
        provider.models.firstOrNull { it.type == ModelType.CHAT }
    }
    // Keyed on chatModel, so the selection resets whenever the first chat model changes.
    val selectedModel = remember(chatModel) { mutableStateOf(chatModel) }

    // 三项测试结果初始为 Idle
    val nonStreaming = remember { mutableStateOf<UiState<String>>(UiState.Idle) }
    // Unlike selectedModel these states are unkeyed, so results stay visible after a provider
    // change while the dialog remains open.
    val streaming = remember { mutableStateOf<UiState<String>>(UiState.Idle) }
    val toolCall = remember { mutableStateOf<UiState<String>>(UiState.Idle) }

    val scope = rememberCoroutineScope()

    // All three rows start Loading together; each then ends on its own check's Success or Error.
    fun runAll() {
        // Without a model there is nothing to test, so every row keeps its current state.
        val model = selectedModel.value ?: return
        nonStreaming.value = UiState.Loading
        streaming.value = UiState.Loading
        toolCall.value = UiState.Loading
        // The checks run one after another in this single coroutine, so the streaming row stays
        // Loading until the non-streaming call has returned; a failed check only marks its own
        // row, and the next check still runs.
        scope.launch {
            val client = createProvider(provider)
            val messages = listOf(UIMessage.user(CONNECTION_TEST_PROMPT))
            val params = TextGenerationParams(modelId = model.modelId)
            // Only Text parts count, and they are joined with no separator; a reply with no text
            // still succeeds with an empty string, which TestResultRow shows as a bare checkmark.
            nonStreaming.value = runCheck {
                client.generateText(messages, params).message.parts
                    .filterIsInstance<UIMessagePart.Text>().joinToString("") { it.text }
            }
            streaming.value = runCheck {
                buildString {
                    // Delta text accumulates in arrival order; an Error chunk is rethrown so
                    // runCheck reports it as this row's Error, and other chunk kinds are ignored.
                    client.streamText(messages, params).collect { chunk ->
                        when (chunk) {
                            is AIChunk.Delta -> append(chunk.text)
                            is AIChunk.Error -> throw chunk.cause
                            else -> Unit
                        }
                    }
                }
            }
            toolCall.value = runCheck {
                // The tool JSON is passed as a body field named tools, while the model and the
                // other params stay the same as in the first two checks.
                val tools = mapOf("tools" to connectionTestTools(provider))
                val toolMessages = listOf(UIMessage.user(TOOL_CALL_TEST_PROMPT))
                // The check succeeds with the name of the first tool part in the reply; if the
                // model answered with text only, error() throws and the row shows that message.
                client.generateText(toolMessages, params.copy(customBody = tools)).message.parts
                    .filterIsInstance<UIMessagePart.Tool>().firstOrNull()?.toolName
                    ?: error("模型没有调用工具")
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            OutlinedButton(
                onClick = ::runAll,
                enabled = selectedModel.value != null,
            ) {
                Text("Run all")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = {
            Text("Test connection")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "模型",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                val model = selectedModel.value
                if (model == null) {
                    Text(
                        text = "未配置模型 — 请先在「模型」页添加至少一个 chat 模型",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Falls back to modelId when displayName is blank.
                    Text(
                        text = model.displayName.ifBlank { model.modelId },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // text() yields the Success data, or an empty string for every other state.
                TestResultRow(label = "Non-streaming", state = nonStreaming.value, resultText = nonStreaming.value.text())
                TestResultRow(label = "Streaming", state = streaming.value, resultText = streaming.value.text())
                TestResultRow(label = "Tool call", state = toolCall.value, resultText = toolCall.value.text())
            }
        },
    )
}

@Composable
private fun TestResultRow(label: String, state: UiState<String>, resultText: String) {
    val extendColors = MaterialTheme.extendColors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed label width keeps the result columns aligned across the three rows, and each
        // result takes the remaining width through weight.
        Text(
            text = label,
            modifier = Modifier.width(120.dp),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        when (state) {
            is UiState.Idle -> Text(
                text = "—",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is UiState.Loading -> {
                LinearProgressIndicator(modifier = Modifier.weight(1f))
            }
            is UiState.Success -> {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                    Text(
                        text = "✓",
                        style = MaterialTheme.typography.bodyMedium,
                        color = extendColors.success6,
                    )
                    // With blank resultText only the checkmark shows.
                    if (resultText.isNotBlank()) {
                        Text(
                            text = resultText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            is UiState.Error -> Text(
                text = state.error.message ?: "Error",
                modifier = Modifier
                    .weight(1f)
                    .clickable { },
                style = MaterialTheme.typography.bodySmall,
                color = extendColors.danger6,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private const val CONNECTION_TEST_PROMPT = "Reply with one short sentence."

/**
 * This must name the same tool that connectionTestTools declares, or the model has no matching
 * tool to call.
 */
private const val TOOL_CALL_TEST_PROMPT = "Call the get_current_time tool to get the current time."

/**
 * Gives the text shown under the checkmark; Idle, Loading and Error all map to an empty string.
 */
private fun UiState<String>.text(): String = (this as? UiState.Success)?.data.orEmpty()

private suspend fun runCheck(check: suspend () -> String): UiState<String> = try {
    UiState.Success(check())
} catch (cancellation: CancellationException) {
    // Cancellation is rethrown rather than treated as a failure, so closing the dialog stops the
    // coroutine instead of writing an Error into a row.
    throw cancellation
} catch (failure: Exception) {
    // Any other Exception becomes the row's Error; TestResultRow shows its message, or the word
    // Error when there is no message.
    UiState.Error(failure)
}

/** One parameterless tool, in the wire format of the provider's type. */
private fun connectionTestTools(provider: ProviderSetting): String {
    val name = "get_current_time"
    val description = "Returns the current time."
    // This empty-object schema means the tool takes no arguments.
    val parameters = """{"type":"object","properties":{}}"""
    // Branch order matters: an OpenAI setting without useResponseApi, like any type not matched
    // above, falls through to the nested function object shape.
    return when {
        // For Anthropic the schema goes under input_schema, e.g.
        // [{"name":"get_current_time","description":"Returns the current
        // time.","input_schema":{"type":"object","properties":{}}}].
        provider is ProviderSetting.Anthropic ->
            """[{"name":"$name","description":"$description","input_schema":$parameters}]"""
        // Google wraps the declaration in a functionDeclarations list inside a single tool entry.
        provider is ProviderSetting.Google ->
            """[{"functionDeclarations":[{"name":"$name","description":"$description","parameters":$parameters}]}]"""
        provider is ProviderSetting.OpenAI && provider.useResponseApi ->
            """[{"type":"function","name":"$name","description":"$description","parameters":$parameters}]"""
        else ->
            """[{"type":"function","function":{"name":"$name","description":"$description","parameters":$parameters}}]"""
    }
}
