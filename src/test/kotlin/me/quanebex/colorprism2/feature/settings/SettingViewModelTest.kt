/*
 * Checks that two back-to-back enabled toggles from SettingViewModel both land in a
 * DataStore-backed SettingsStore.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.feature.settings.data.SettingsStore
import me.quanebex.colorprism2.idleMainUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The provider list's edits through the real DataStore, as the list's switches make them. */
@RunWith(RobolectricTestRunner::class)
class SettingViewModelTest {
    @Test
    fun twoSwitchesFlippedInARowAreBothStored() {
        val store = SettingsStore(ApplicationProvider.getApplicationContext())
        runBlocking { store.setProviders(listOf(ProviderSetting.OpenAI(id = "a"), ProviderSetting.OpenAI(id = "b"))) }
        val viewModel = SettingViewModel(store)
        // Waits until the view model has loaded the two stored providers before toggling.
        assertTrue(idleMainUntil { viewModel.providers.value.size == 2 })

        // The second toggle follows without waiting, so it must build on the first write rather
        // than on a stale list; both providers end disabled and keep their stored order a, b.
        viewModel.toggleEnabled("a")
        viewModel.toggleEnabled("b")
        assertTrue(idleMainUntil { runBlocking { store.providersFlow.first() }.none { it.enabled } })
        assertEquals(listOf("a", "b"), runBlocking { store.providersFlow.first() }.map { it.id })
    }
}
