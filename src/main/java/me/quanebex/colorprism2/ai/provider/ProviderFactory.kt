/*
 * Builds the concrete Provider for a setting, with one provider class for each setting subtype.
 */
package me.quanebex.colorprism2.ai.provider

import me.quanebex.colorprism2.ai.provider.providers.AnthropicProvider
import me.quanebex.colorprism2.ai.provider.providers.GoogleProvider
import me.quanebex.colorprism2.ai.provider.providers.OpenAICompatibleProvider
import me.quanebex.colorprism2.ai.provider.providers.OpenAIProvider

fun createProvider(setting: ProviderSetting): Provider {
    // This when has no else branch, so a new ProviderSetting subtype stops it compiling until a
    // branch is added.
    return when (setting) {
        is ProviderSetting.OpenAI -> OpenAIProvider(setting)
        is ProviderSetting.Anthropic -> AnthropicProvider(setting)
        is ProviderSetting.Google -> GoogleProvider(setting)
        is ProviderSetting.OpenAICompatible -> OpenAICompatibleProvider(setting)
    }
}
