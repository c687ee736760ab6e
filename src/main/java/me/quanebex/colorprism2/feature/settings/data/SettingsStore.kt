package me.quanebex.colorprism2.feature.settings.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.quanebex.colorprism2.ai.provider.ProviderSetting

/**
 * Persists provider configuration across cold starts.
 */
class SettingsStore(context: Context) {
    private val dataStore = context.settingsStore

    /** Emits the complete ordered provider list; read or parse failures yield an empty list. */
    val providersFlow: Flow<List<ProviderSetting>> = dataStore.data
        .catch { error ->
            if (error is IOException || error is SerializationException) {
                // On read or parse failures, emit an empty snapshot so collectors receive an empty
                // list instead of an exception.
                emit(emptyPreferences())
            } else {
                // Any other error still reaches the collector.
                throw error
            }
        }
        .map { preferences ->
            preferences[PROVIDERS_KEY]?.let { payload ->
                try {
                    JSON.decodeFromString<List<ProviderSetting>>(payload)
                } catch (e: SerializationException) {
                    // A corrupt payload decodes to an empty list rather than failing the flow.
                    emptyList()
                }
            }.orEmpty()
        }

    /** Replaces the persisted provider list. */
    suspend fun setProviders(providers: List<ProviderSetting>) {
        // The whole list is stored as one JSON string, so each call overwrites the earlier list
        // instead of merging into it. A write that has begun completes even if its caller is
        // cancelled, e.g. the editor's view model cleared as the page leaves right after saving.
        withContext(NonCancellable) {
            dataStore.edit { preferences ->
                preferences[PROVIDERS_KEY] = JSON.encodeToString<List<ProviderSetting>>(providers)
            }
        }
    }

    companion object {
        private val PROVIDERS_KEY = stringPreferencesKey("providers_json")
        private val JSON = Json {
            // Stored JSON with fields this class lacks still decodes.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
