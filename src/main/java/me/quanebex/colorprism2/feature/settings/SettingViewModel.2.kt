package me.quanebex.colorprism2.feature.settings

import me.quanebex.colorprism2.ai.provider.ProviderSetting

/**
 * A blank id is replaced with "<type prefix>-<epoch millis>-<hex>"; a non-blank id is returned
 * unchanged, so calling this again never re-keys a provider.
 */
private fun ProviderSetting.copyWithFreshIdIfEmpty(): ProviderSetting {
    if (id.isNotBlank()) return this
    // This when has no else, so a new ProviderSetting subtype will not compile here until it is
    // given a prefix.
    val generated = when (this) {
        is ProviderSetting.OpenAI -> copy(id = newId("openai"))
        is ProviderSetting.Anthropic -> copy(id = newId("anthropic"))
        is ProviderSetting.Google -> copy(id = newId("google"))
        is ProviderSetting.OpenAICompatible -> copy(id = newId("compat"))
    }
    return generated
}

private fun ProviderSetting.withToggledEnabled(): ProviderSetting = when (this) {
    is ProviderSetting.OpenAI -> copy(enabled = !enabled)
    is ProviderSetting.Anthropic -> copy(enabled = !enabled)
    is ProviderSetting.Google -> copy(enabled = !enabled)
    is ProviderSetting.OpenAICompatible -> copy(enabled = !enabled)
}

// "<prefix>-<epoch millis>-<random hex in 0..ffff>"
private fun newId(prefix: String): String =
    "$prefix-${System.currentTimeMillis()}-${(0..0xFFFF).random().toString(16)}"
