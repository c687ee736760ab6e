package me.quanebex.colorprism2.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.feature.settings.data.SettingsStore

/**
 * Each edit, one at a time, reads the stored list, builds a new list and writes the whole list back to the store.
 * An edit that has begun completes even if the view model is cleared meanwhile.
 */
class SettingViewModel(private val store: SettingsStore) : ViewModel() {

    private val editMutex = Mutex()

    /** SettingsStore.providersFlow 驱动 */
    val providers: StateFlow<List<ProviderSetting>> = store.providersFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The stored list, once the store's first value has arrived. */
    suspend fun storedProviders(): List<ProviderSetting> = store.providersFlow.first()

    /** 新增或更新一个 provider；若 id 已存在则替换 */
    fun upsertProvider(setting: ProviderSetting) {
        viewModelScope.launch(NonCancellable) {
            editMutex.withLock {
                val current = storedProviders()
                // An empty id gets a fresh one before storing, so keys don't collide.
                val safe = setting.copyWithFreshIdIfEmpty()
                // Removing the matching id and then appending moves an updated provider to the end,
                // e.g. [a, b, c] upserting b gives [a, c, b].
                val next = current.filter { it.id != safe.id } + safe
                store.setProviders(next)
            }
        }
    }

    /** 按 id 删除 provider */
    fun deleteProvider(id: String) {
        viewModelScope.launch(NonCancellable) {
            editMutex.withLock {
                // An unknown id leaves the list unchanged, but it is still written.
                val next = storedProviders().filter { it.id != id }
                store.setProviders(next)
            }
        }
    }

    /** 翻转 enabled 标志 */
    fun toggleEnabled(id: String) {
        viewModelScope.launch(NonCancellable) {
            editMutex.withLock {
                val next = storedProviders().map {
                    if (it.id == id) it.withToggledEnabled() else it
                }
                store.setProviders(next)
            }
        }
    }

}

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
