/*
 * Turns raw text-field input for a model profile into a validated ModelProfilePatch. Each field is
 * trimmed and a blank one counts as not given. A failed check throws IllegalArgumentException
 * whose message can be shown to the user. No patch is built when nothing is entered and no field
 * is reset.
 */
package me.quanebex.colorprism2.feature.settings

import java.net.URI
import me.quanebex.colorprism2.creation.api.ModelParameters
import me.quanebex.colorprism2.creation.api.ModelProfileField
import me.quanebex.colorprism2.creation.api.ModelProfilePatch

data class ModelProfileForm(
    val baseUrl: String = "",
    val model: String = "",
    val apiKey: String = "",
    val temperature: String = "",
    val maxTokens: String = "",
    val timeoutSeconds: String = "",
    val resetFields: Set<ModelProfileField> = emptySet(),
) {
    /**
     * Checks run in a fixed order and the first failure wins, so a bad base URL is reported before
     * a bad max_tokens.
     */
    fun toPatch(): ModelProfilePatch? {
        val resolvedBaseUrl = baseUrl.trim().takeIf { it.isNotEmpty() }
        if (resolvedBaseUrl != null) {
            // A parse error becomes null, so it fails the require below with the same message
            // instead of escaping as URISyntaxException.
            val uri = runCatching { URI(resolvedBaseUrl) }.getOrNull()
            // Only plain http(s) URLs with a host, no credentials, query or fragment, and a valid port
            require(
                uri != null &&
                    uri.scheme in setOf("http", "https") &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null &&
                    (uri.port == -1 || uri.port in 1..65535)
            ) {
                "Base URL 需要有效的 HTTP/HTTPS 地址，不能包含账号、密码、查询参数或片段"
            }
        }
        // For example, "  512 " gives 512, while "0", "-3" or "1.5" throw.
        val resolvedMaxTokens = maxTokens.trim().takeIf { it.isNotEmpty() }?.let {
            requireNotNull(it.toIntOrNull()?.takeIf { value -> value > 0 }) { "max_tokens 必须是正整数" }
        }
        val resolvedTemperature = parseNumber(temperature, "temperature")
        require(resolvedTemperature == null || resolvedTemperature in 0.0..2.0) { "temperature 需要在 0 到 2 之间" }
        val resolvedTimeout = parseNumber(timeoutSeconds, "timeout_seconds")
        require(resolvedTimeout == null || resolvedTimeout > 0.0) { "timeout_seconds 必须大于 0" }
        // The parameters group is sent only if at least one of the three numbers was entered; the
        // numbers left blank stay null inside it.
        val parameters = if (resolvedTemperature == null && resolvedMaxTokens == null && resolvedTimeout == null) {
            null
        } else {
            ModelParameters(
                temperature = resolvedTemperature,
                maxTokens = resolvedMaxTokens,
                timeoutSeconds = resolvedTimeout,
            )
        }
        val resolvedModel = model.trim().takeIf { it.isNotEmpty() }
        require(
            resolvedModel == null ||
                (
                    resolvedModel.length <= 128 &&
                        resolvedModel.none { it == '\r' || it == '\n' }
                    )
        ) { "模型名称最多 128 字符，不能包含换行" }
        val resolvedApiKey = apiKey.trim().takeIf { it.isNotEmpty() }
        require(resolvedApiKey == null || resolvedApiKey.none { it == '\r' || it == '\n' }) { "API Key 不能包含换行" }
        // An all-blank form with no resets yields null rather than an empty patch.
        if (resolvedBaseUrl == null && resolvedModel == null && resolvedApiKey == null && parameters == null && resetFields.isEmpty()) return null
        // A field may get a new value or be reset to default, but not both; for example, MODEL in
        // resetFields together with model "x" throws.
        require(
            (ModelProfileField.BASE_URL !in resetFields || resolvedBaseUrl == null) &&
                (ModelProfileField.MODEL !in resetFields || resolvedModel == null) &&
                (ModelProfileField.API_KEY !in resetFields || resolvedApiKey == null) &&
                (ModelProfileField.PARAMETERS !in resetFields || parameters == null)
        ) { "同一字段不能同时填写和恢复默认" }
        return ModelProfilePatch(resolvedBaseUrl, resolvedModel, resolvedApiKey, parameters, resetFields)
    }

    /**
     * Replaces the data-class toString, so no field, the API key included, shows up in logs.
     */
    override fun toString(): String =
        "ModelProfileForm(apiKey=[redacted])"

    /**
     * Blank input gives null; text that is not a finite double, such as "abc" or "NaN", throws
     * with the field name in the message.
     */
    private fun parseNumber(value: String, name: String): Double? {
        val resolved = value.trim().takeIf { it.isNotEmpty() } ?: return null
        return resolved.toDoubleOrNull()?.takeIf { it.isFinite() }
            ?: throw IllegalArgumentException("$name 必须是有效数字")
    }
}
