/*
 * Holds the stored settings of an LLM provider as a kotlinx.serialization sealed hierarchy with
 * four variants. The @SerialName on each variant is the type discriminator written into the stored
 * JSON, so renaming one stops saved entries of that variant from decoding. Defaults fill any field
 * an entry leaves out, except id, which no variant defaults.
 */
package me.quanebex.colorprism2.ai.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One stored LLM provider configuration; createProvider turns each variant into its Provider.
 * The URL of a call is [baseUrl] plus the variant's path.
 */
@Serializable
sealed class ProviderSetting {
    /**
     * No variant gives id a default, so every stored or newly built setting must carry one.
     */
    abstract val id: String
    abstract val name: String
    abstract val enabled: Boolean
    abstract val models: List<Model>
    abstract val builtIn: Boolean
    abstract val description: String
    abstract val apiKey: String
    abstract val baseUrl: String
    abstract val includeHistoryReasoning: Boolean

    /**
     * The only variant with both a chat-completions path and a responses path, with useResponseApi
     * and balanceOption beside them.
     */
    @Serializable
    @SerialName("openai")
    data class OpenAI(
        override val id: String,
        override val name: String = "OpenAI",
        override val enabled: Boolean = true,
        override val models: List<Model> = emptyList(),
        override val builtIn: Boolean = false,
        override val description: String = "",
        override val apiKey: String = "",
        override val baseUrl: String = "https://api.openai.com/v1",
        override val includeHistoryReasoning: Boolean = false,
        val useResponseApi: Boolean = false,
        val chatCompletionsPath: String = "/chat/completions",
        val responsesPath: String = "/responses",
        val balanceOption: BalanceOption = BalanceOption(),
    ) : ProviderSetting()

    @Serializable
    @SerialName("anthropic")
    data class Anthropic(
        override val id: String,
        override val name: String = "Anthropic",
        override val enabled: Boolean = true,
        override val models: List<Model> = emptyList(),
        override val builtIn: Boolean = false,
        override val description: String = "",
        override val apiKey: String = "",
        override val baseUrl: String = "https://api.anthropic.com/v1",
        override val includeHistoryReasoning: Boolean = false,
        val messagesPath: String = "/messages",
    ) : ProviderSetting()

    /**
     * Declares no path field, so it has no call path of its own in these settings.
     */
    @Serializable
    @SerialName("google")
    data class Google(
        override val id: String,
        override val name: String = "Google",
        override val enabled: Boolean = true,
        override val models: List<Model> = emptyList(),
        override val builtIn: Boolean = false,
        override val description: String = "",
        override val apiKey: String = "",
        override val baseUrl: String = "https://generativelanguage.googleapis.com/v1beta",
        override val includeHistoryReasoning: Boolean = false,
    ) : ProviderSetting()

    /**
     * Defaults name and baseUrl to empty strings, while the other three variants default them to
     * their vendor's name and endpoint.
     */
    @Serializable
    @SerialName("openai_compatible")
    data class OpenAICompatible(
        override val id: String,
        override val name: String = "",
        override val enabled: Boolean = true,
        override val models: List<Model> = emptyList(),
        override val builtIn: Boolean = false,
        override val description: String = "",
        override val apiKey: String = "",
        override val baseUrl: String = "",
        override val includeHistoryReasoning: Boolean = false,
        val chatCompletionsPath: String = "/chat/completions",
    ) : ProviderSetting()
}
