/*
 * Mirrors the stored provider settings into the registry: on the given scope it collects the
 * settings flow and, for each list that differs from the one before, builds providers with
 * createProvider and passes them to replaceAll, but only when the registry is an
 * InMemoryProviderRegistry.
 */
package me.quanebex.colorprism2.feature.settings.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.ai.provider.InMemoryProviderRegistry
import me.quanebex.colorprism2.ai.provider.ProviderRegistry
import me.quanebex.colorprism2.ai.provider.createProvider

/**
 * Keeps a mutable provider registry in sync with the persisted provider settings.
 */
class SettingsBootstrap(
    private val store: SettingsStore,
    private val registry: ProviderRegistry,
    private val scope: CoroutineScope,
) {
    private var subscription: Job? = null

    fun start() {
        // Cancelling the earlier job first means repeated start calls leave a single collector
        // running.
        subscription?.cancel()
        subscription = scope.launch {
            store.providersFlow
                .distinctUntilChanged()
                .collect { settings ->
                    val resolved = settings.map(::createProvider)
                    if (registry is InMemoryProviderRegistry) {
                        registry.replaceAll(resolved)
                    }
                }
        }
    }
}
