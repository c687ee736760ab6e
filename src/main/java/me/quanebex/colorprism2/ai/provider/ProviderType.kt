/*
 * Lists the supported provider kinds, each with a display label, and builds a new default setting
 * for a chosen kind.
 */
package me.quanebex.colorprism2.ai.provider

enum class ProviderType(val displayName: String) {
    OpenAI("OpenAI"),
    Anthropic("Anthropic"),
    Google("Google"),
    OpenAICompatible("OpenAI Compatible");

    fun newSetting(): ProviderSetting {
        return when (this) {
            OpenAI -> ProviderSetting.OpenAI("")
            Anthropic -> ProviderSetting.Anthropic("")
            Google -> ProviderSetting.Google("")
            // Only the compatible kind also gets its display label as the setting name.
            OpenAICompatible -> ProviderSetting.OpenAICompatible("", name = displayName)
        }
    }
}
