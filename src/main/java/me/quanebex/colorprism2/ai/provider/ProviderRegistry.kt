package me.quanebex.colorprism2.ai.provider

import me.quanebex.colorprism2.ai.AICapability
import me.quanebex.colorprism2.ai.ProviderStatus

interface ProviderRegistry {
    fun enabled(): List<Provider>
    fun all(): List<Provider>
    fun byId(id: String): Provider?
    fun upsert(provider: Provider)
    fun remove(id: String): Provider?
    fun status(): List<ProviderStatus>

    /**
     * Returns the first enabled [Provider] whose models collectively cover every capability in [needs].
     * Returns null if none qualify.
     */
    fun firstSupporting(needs: Set<AICapability>): Provider? {
        return enabled().firstOrNull { p ->
            val available = p.setting.models.flatMap { it.toCapabilities() }.toSet()
            // Capabilities are pooled across all of a provider's models, so no single model must
            // cover every need; an empty needs set matches the first enabled provider.
            needs.all { it in available }
        }
    }
}
