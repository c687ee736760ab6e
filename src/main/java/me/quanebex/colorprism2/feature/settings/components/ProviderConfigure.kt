/*
 * Renders an editable settings form for one AI provider and rewrites a provider's settings when
 * its type changes. ProviderConfigure picks a form by the ProviderSetting subtype. Every field
 * change builds a new copy and passes it to onEdit, so the caller must keep the current setting
 * and pass it back before the form updates. For providers that are not built in, a segmented row
 * switches the type through convertTo. convertTo keeps the shared fields and sends the old baseUrl
 * through convertToTargetBaseUrl, which uses parseHttp and convertToTargetPath to keep a custom
 * host while swapping the version suffix.
 */
package me.quanebex.colorprism2.feature.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.ai.provider.BalanceOption
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.ProviderType
import kotlin.reflect.KFunction

/**
 * Version suffixes that convertToTargetPath strips from the end of a custom path, matched
 * case-insensitively, before it appends the target's path.
 */
private const val V1_SUFFIX = "/v1"
private const val V1BETA_SUFFIX = "/v1beta"

/**
 * Types offered in the switcher. OpenAICompatible is not listed, so for such a provider no segment
 * shows as selected, and tapping any segment converts it.
 */
private val SwitchableSubtypes = listOf(ProviderType.OpenAI, ProviderType.Anthropic, ProviderType.Google)

/**
 * Compared against the lowercased host from parseHttp. On a match, whatever the port or path,
 * convertToTargetBaseUrl drops the source URL entirely and returns the target default.
 */
private val OFFICIAL_PROVIDER_HOSTS = setOf(
    "api.openai.com",
    "api.anthropic.com",
    "generativelanguage.googleapis.com",
)

// 仅用于保留对 BalanceOption 的引用
@Suppress("unused")
private val keepBalanceOptionImported: KFunction<BalanceOption> = ::BalanceOption

/**
 * Keeps no copy of the setting itself: each control reads from provider and reports a replacement
 * through onEdit, so an edit only shows once the caller recomposes with the new value.
 */
@Composable
fun ProviderConfigure(
    provider: ProviderSetting,
    modifier: Modifier = Modifier,
    onEdit: (ProviderSetting) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Built-in providers cannot change type; only providers with builtIn false get the
        // switcher.
        if (!provider.builtIn) {
            val active = providerTypeFromProvider(provider)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Clicking the already active segment does nothing. Any other segment converts the
                // setting and hands the new object to onEdit, and the when below then shows the
                // matching form.
                SwitchableSubtypes.forEachIndexed { index, type ->
                    SegmentedButton(
                        selected = active == type,
                        onClick = {
                            if (active != type) onEdit(provider.convertTo(type))
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, SwitchableSubtypes.size),
                    ) {
                        Text(type.displayName)
                    }
                }
            }
        }

        // Each branch is a separate call site, so the remembered key-visibility flag inside a form
        // is dropped when the type changes, and the key starts masked again.
        when (provider) {
            is ProviderSetting.OpenAI -> OpenAIForm(provider, onEdit)
            is ProviderSetting.Anthropic -> AnthropicForm(provider, onEdit)
            is ProviderSetting.Google -> GoogleForm(provider, onEdit)
            is ProviderSetting.OpenAICompatible -> OpenAIFormCompat(provider, onEdit)
        }
    }
}

@Composable
private fun OpenAIForm(
    ai: ProviderSetting.OpenAI,
    onEdit: (ProviderSetting) -> Unit,
) {
    // Local UI state only: it toggles the password mask and is never written into the setting.
    var apiKeyVisible by remember { mutableStateOf(false) }
    // One path field serves both endpoints. useResponseApi decides which of the two stored paths
    // is shown and edited, and the other path keeps its value until the toggle flips back.
    val path = if (ai.useResponseApi) ai.responsesPath else ai.chatCompletionsPath
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = ai.name,
        onValueChange = { onEdit(ai.copy(name = it)) },
        label = { Text("名称") },
        singleLine = true,
    )
    // The key is trimmed on every change, so leading or trailing spaces cannot be typed or pasted
    // in; the name field above is stored exactly as typed.
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = ai.apiKey,
        onValueChange = { onEdit(ai.copy(apiKey = it.trim())) },
        label = { Text("API Key") },
        visualTransformation = if (apiKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { apiKeyVisible = !apiKeyVisible }) {
                Icon(
                    imageVector = if (apiKeyVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = if (apiKeyVisible) "隐藏" else "显示",
                )
            }
        },
        singleLine = true,
    )
    // Trimmed here, and later parsed by parseHttp if the provider's type is switched.
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = ai.baseUrl,
        onValueChange = { onEdit(ai.copy(baseUrl = it.trim())) },
        label = { Text("Base URL") },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = path,
        onValueChange = {
            if (ai.useResponseApi) {
                onEdit(ai.copy(responsesPath = it.trim()))
            } else {
                onEdit(ai.copy(chatCompletionsPath = it.trim()))
            }
        },
        label = { Text("API 路径") },
        singleLine = true,
    )

    ToggleRow("是否启用", ai.enabled) { onEdit(ai.copy(enabled = it)) }
    // Flipping this makes the path field above show and edit the other stored path on the next
    // recomposition.
    ToggleRow("Response API", ai.useResponseApi) { onEdit(ai.copy(useResponseApi = it)) }
    ToggleRow("回传历史思考过程", ai.includeHistoryReasoning) {
        onEdit(ai.copy(includeHistoryReasoning = it))
    }

}

/**
 * Same layout as OpenAIForm without the Response API toggle; only the chat completions path is
 * editable.
 */
@Composable
private fun OpenAIFormCompat(
    compatible: ProviderSetting.OpenAICompatible,
    onEdit: (ProviderSetting) -> Unit,
) {
    var apiKeyVisible by remember { mutableStateOf(false) }
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = compatible.name,
        onValueChange = { onEdit(compatible.copy(name = it)) },
        label = { Text("名称") },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = compatible.apiKey,
        onValueChange = { onEdit(compatible.copy(apiKey = it.trim())) },
        label = { Text("API Key") },
        visualTransformation = if (apiKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { apiKeyVisible = !apiKeyVisible }) {
                Icon(
                    imageVector = if (apiKeyVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = if (apiKeyVisible) "隐藏" else "显示",
                )
            }
        },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = compatible.baseUrl,
        onValueChange = { onEdit(compatible.copy(baseUrl = it.trim())) },
        label = { Text("Base URL") },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = compatible.chatCompletionsPath,
        onValueChange = { onEdit(compatible.copy(chatCompletionsPath = it.trim())) },
        label = { Text("Chat Completions 路径") },
        singleLine = true,
    )

    ToggleRow("是否启用", compatible.enabled) { onEdit(compatible.copy(enabled = it)) }
    ToggleRow("回传历史思考过程", compatible.includeHistoryReasoning) {
        onEdit(compatible.copy(includeHistoryReasoning = it))
    }

}

/**
 * Like the other forms, each change sends onEdit a copy of anthropic with one field replaced;
 * messagesPath is its type-specific field.
 */
@Composable
private fun AnthropicForm(
    anthropic: ProviderSetting.Anthropic,
    onEdit: (ProviderSetting) -> Unit,
) {
    var apiKeyVisible by remember { mutableStateOf(false) }
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = anthropic.name,
        onValueChange = { onEdit(anthropic.copy(name = it)) },
        label = { Text("名称") },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = anthropic.apiKey,
        onValueChange = { onEdit(anthropic.copy(apiKey = it.trim())) },
        label = { Text("API Key") },
        visualTransformation = if (apiKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { apiKeyVisible = !apiKeyVisible }) {
                Icon(
                    imageVector = if (apiKeyVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = if (apiKeyVisible) "隐藏" else "显示",
                )
            }
        },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = anthropic.baseUrl,
        onValueChange = { onEdit(anthropic.copy(baseUrl = it.trim())) },
        label = { Text("Base URL") },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = anthropic.messagesPath,
        onValueChange = { onEdit(anthropic.copy(messagesPath = it.trim())) },
        label = { Text("Messages 路径") },
        singleLine = true,
    )

    ToggleRow("是否启用", anthropic.enabled) { onEdit(anthropic.copy(enabled = it)) }
    ToggleRow("回传历史思考过程", anthropic.includeHistoryReasoning) {
        onEdit(anthropic.copy(includeHistoryReasoning = it))
    }
}

/**
 * Has no path field; only name, key, base URL and the two switches are editable.
 */
@Composable
private fun GoogleForm(
    google: ProviderSetting.Google,
    onEdit: (ProviderSetting) -> Unit,
) {
    var apiKeyVisible by remember { mutableStateOf(false) }
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = google.name,
        onValueChange = { onEdit(google.copy(name = it)) },
        label = { Text("名称") },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = google.apiKey,
        onValueChange = { onEdit(google.copy(apiKey = it.trim())) },
        label = { Text("API Key") },
        visualTransformation = if (apiKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { apiKeyVisible = !apiKeyVisible }) {
                Icon(
                    imageVector = if (apiKeyVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = if (apiKeyVisible) "隐藏" else "显示",
                )
            }
        },
        singleLine = true,
    )
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = google.baseUrl,
        onValueChange = { onEdit(google.copy(baseUrl = it.trim())) },
        label = { Text("Base URL") },
        singleLine = true,
    )

    ToggleRow("是否启用", google.enabled) { onEdit(google.copy(enabled = it)) }
    ToggleRow("回传历史思考过程", google.includeHistoryReasoning) {
        onEdit(google.copy(includeHistoryReasoning = it))
    }
}

/**
 * The switch's position comes entirely from checked, so it only moves once the caller passes back
 * the updated value.
 */
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Has no else branch, so the compiler requires every ProviderSetting subtype to be mapped here.
 */
private fun providerTypeFromProvider(provider: ProviderSetting): ProviderType = when (provider) {
    is ProviderSetting.OpenAI -> ProviderType.OpenAI
    is ProviderSetting.Anthropic -> ProviderType.Anthropic
    is ProviderSetting.Google -> ProviderType.Google
    is ProviderSetting.OpenAICompatible -> ProviderType.OpenAICompatible
}

/**
 * 切换 Provider 类型，保留所有公共字段（id/enabled/name/models/description/apiKey/includeHistoryReasoning）
 *
 * 切换时会将 baseUrl 智能改写：
 * - 源地址是官方地址（例如 api.openai.com / api.anthropic.com / generativelanguage.googleapis.com）→ 替换为目标官方默认
 * - 源地址是自定义地址 → 保留主机与协议，按目标格式调整路径后缀（例如 /v1 ⇄ /v1beta）
 */
fun ProviderSetting.convertTo(type: ProviderType): ProviderSetting {
    // If the type is the same, the receiver comes back as the identical object.
    if (providerTypeFromProvider(this) == type) return this
    // The target's default comes from a fresh setting of that type. The old baseUrl is then kept,
    // replaced or re-suffixed, as convertToTargetBaseUrl decides.
    val newBaseUrl = convertToTargetBaseUrl(baseUrl, type.newSetting().baseUrl)
    // Only the shared fields are copied, and builtIn is forced to false. Type-specific fields such
    // as the paths or useResponseApi are not passed, so the target constructor's defaults apply
    // and any custom path set earlier is lost.
    return when (type) {
        ProviderType.OpenAI -> ProviderSetting.OpenAI(
            id = id,
            enabled = enabled,
            name = name,
            models = models,
            builtIn = false,
            description = description,
            apiKey = apiKey,
            baseUrl = newBaseUrl,
            includeHistoryReasoning = includeHistoryReasoning,
        )

        ProviderType.Anthropic -> ProviderSetting.Anthropic(
            id = id,
            enabled = enabled,
            name = name,
            models = models,
            builtIn = false,
            description = description,
            apiKey = apiKey,
            baseUrl = newBaseUrl,
            includeHistoryReasoning = includeHistoryReasoning,
        )

        ProviderType.Google -> ProviderSetting.Google(
            id = id,
            enabled = enabled,
            name = name,
            models = models,
            builtIn = false,
            description = description,
            apiKey = apiKey,
            baseUrl = newBaseUrl,
            includeHistoryReasoning = includeHistoryReasoning,
        )

        ProviderType.OpenAICompatible -> ProviderSetting.OpenAICompatible(
            id = id,
            enabled = enabled,
            name = name,
            models = models,
            builtIn = false,
            description = description,
            apiKey = apiKey,
            baseUrl = newBaseUrl,
            includeHistoryReasoning = includeHistoryReasoning,
        )
    }
}

/**
 * 将源 baseUrl 转换为目标 baseUrl。
 * 规则：
 * - 源是已知官方主机 → 返回目标默认值
 * - 源为自定义地址 → 保留主机与协议，路径按目标默认值的路径调整
 * - 无法解析 → 保留源地址
 */
fun convertToTargetBaseUrl(sourceBaseUrl: String, targetDefaultBaseUrl: String): String {
    val source = parseHttp(sourceBaseUrl)
    if (source != null) {
        val isSourceOfficial = source.host in OFFICIAL_PROVIDER_HOSTS
        if (isSourceOfficial) {
            // 源是官方地址，直接返回目标默认
            return targetDefaultBaseUrl
        }
        // 源是自定义地址，保留域名/协议，按目标路径调整前缀
        val target = parseHttp(targetDefaultBaseUrl)
        // If the target default itself cannot be parsed, for example when it is an empty string,
        // the custom source URL is returned unchanged.
        if (target != null) {
            val newPath = convertToTargetPath(source.path, target.path)
            // The URL is rebuilt from its parts, so scheme and host come out lowercased and any
            // port is kept with its leading colon.
            return "${source.scheme}://${source.host}${source.port}$newPath"
        }
    }
    // 兜底：无法解析时保留源地址
    return sourceBaseUrl
}

/**
 * 解析后的 HTTP(S) 地址
 */
private data class ParsedHttp(val scheme: String, val host: String, val path: String, val port: String = "")

private fun parseHttp(raw: String): ParsedHttp? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    val schemeEnd = trimmed.indexOf("://")
    if (schemeEnd <= 0) return null
    val scheme = trimmed.substring(0, schemeEnd).lowercase()
    if (scheme != "http" && scheme != "https") return null
    val rest = trimmed.substring(schemeEnd + 3)
    /**
     * Everything from the first slash on is the path, including that slash; with no slash the path
     * is empty.
     */
    val slash = rest.indexOf('/')
    val hostPort = if (slash < 0) rest else rest.substring(0, slash)
    val path = if (slash < 0) "" else rest.substring(slash)
    val host = hostPort.substringBefore(':').lowercase()
    /**
     * With no colon, substringAfter returns its empty default and port stays empty. Otherwise the
     * colon is kept, so "h:8080" gives host "h" and port ":8080".
     */
    val port = hostPort.substringAfter(':', "").let { if (it.isEmpty()) "" else ":$it" }
    return ParsedHttp(scheme, host, path, port)
}

/**
 * 把源 path 转换为目标 path。
 * 去掉源路径末尾已知的版本后缀（/v1, /v1beta）后接上目标路径，其余路径段原样保留。
 */
private fun convertToTargetPath(sourcePath: String, targetPath: String): String {
    // A bare "/" counts as no path, so it neither leaves a stray slash nor doubles one when
    // joined.
    val source = sourcePath.trim().let { if (it.isEmpty() || it == "/") "" else it }
    val target = targetPath.trim().let { if (it.isEmpty() || it == "/") "" else it }

    // The suffix test ignores case, but dropLast cuts by length, so the rest keeps its case:
    // /Proxy/V1 with target /v1beta becomes /Proxy/v1beta. A path without a known suffix, such as
    // /proxy, gets the target appended, giving /proxy/v1beta.
    val result = when {
        // 源以 /v1beta 结尾：用目标路径替换该段
        source.lowercase().endsWith(V1BETA_SUFFIX) -> source.dropLast(V1BETA_SUFFIX.length) + target
        // 源以 /v1 结尾：用目标路径替换该段
        source.lowercase().endsWith(V1_SUFFIX) -> source.dropLast(V1_SUFFIX.length) + target
        // 其他自定义路径：保留源路径，再接上目标路径
        !source.isBlank() -> source + target
        else -> target
    }
    return result.ifEmpty { "/" }
}

/**
 * Reads each type's default by building a throwaway setting with an empty id. OpenAICompatible has
 * no default and reports an empty string.
 */
fun ProviderSetting.defaultBaseUrl(): String = when (this) {
    is ProviderSetting.OpenAI -> ProviderSetting.OpenAI(id = "").baseUrl
    is ProviderSetting.Anthropic -> ProviderSetting.Anthropic(id = "").baseUrl
    is ProviderSetting.Google -> ProviderSetting.Google(id = "").baseUrl
    is ProviderSetting.OpenAICompatible -> ""
}

/**
 * For OpenAICompatible this is true only when baseUrl is empty.
 */
fun ProviderSetting.isUsingDefaultBaseUrl(): Boolean = baseUrl == defaultBaseUrl()

/**
 * OpenAICompatible comes back as is, since it has no default to restore.
 */
fun ProviderSetting.resetBaseUrlToDefault(): ProviderSetting = when (this) {
    is ProviderSetting.OpenAI -> copy(baseUrl = defaultBaseUrl())
    is ProviderSetting.Anthropic -> copy(baseUrl = defaultBaseUrl())
    is ProviderSetting.Google -> copy(baseUrl = defaultBaseUrl())
    is ProviderSetting.OpenAICompatible -> this
}
