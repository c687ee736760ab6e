/*
 * Keeps the provider list in a MutableStateFlow, so each query reads the current snapshot and each
 * write swaps in a fresh list that StateFlow emits to asFlow collectors. Upsert replaces or
 * appends by id, remove filters by id, and status builds per-provider capability summaries.
 */
package me.quanebex.colorprism2.ai.provider

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.quanebex.colorprism2.ai.AICapability
import me.quanebex.colorprism2.ai.ProviderStatus

/**
 * 内存实现：初始由调用方注入；通过 [replaceAll] 热更新。
 * 所有写操作返回新 list 推送给 [asFlow] 订阅者。
 */
class InMemoryProviderRegistry(
    initial: List<Provider> = emptyList()
) : ProviderRegistry {
    private val _flow = MutableStateFlow(initial)
    /**
     * Each query reads the flow value once, so it works on one consistent list.
     */
    private val providers: List<Provider> get() = _flow.value

    fun asFlow(): StateFlow<List<Provider>> = _flow.asStateFlow()

    /** 全量替换。 */
    fun replaceAll(newProviders: List<Provider>) {
        _flow.value = newProviders
    }

    override fun all(): List<Provider> = providers

    override fun enabled(): List<Provider> = providers.filter { it.setting.enabled }

    override fun byId(id: String): Provider? = providers.firstOrNull { it.id == id }

    override fun upsert(provider: Provider) {
        val cur = providers
        val idx = cur.indexOfFirst { it.id == provider.id }
        // An existing id keeps its position, e.g. upserting b into [a, b, c] gives [a, b', c]; a
        // new id is appended.
        val next = if (idx >= 0) cur.toMutableList().apply { set(idx, provider) }
        else cur + provider
        _flow.value = next
    }

    override fun remove(id: String): Provider? {
        val cur = providers
        // An unknown id returns null and leaves the flow untouched.
        val target = cur.firstOrNull { it.id == id } ?: return null
        _flow.value = cur.filter { it.id != id }
        return target
    }

    override fun status(): List<ProviderStatus> = providers.map { p ->
        val caps = p.setting.models.flatMap { it.toCapabilities() }.toSet()
            .let { it + AICapability.CheapFast }  // 任意 Provider 都额外带上 CheapFast
        ProviderStatus(
            providerId = p.id,
            displayName = p.setting.name,
            enabled = p.setting.enabled,
            supportedCapabilities = caps,
            modelCount = p.setting.models.size,
        )
    }
}
