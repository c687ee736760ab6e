/*
 * Declares the preferences DataStore delegate on Context, named by a fixed constant, that
 * SettingsStore reads and writes for its provider list.
 */
@file:JvmName("SettingsStoreKt")

package me.quanebex.colorprism2.feature.settings.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val SETTINGS_DATASTORE_NAME = "colorprism_settings"

internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(
    name = SETTINGS_DATASTORE_NAME,
)
