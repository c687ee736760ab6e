package me.quanebex.colorprism2.feature.settings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.feature.settings.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The provider list's edits through the real DataStore, as the list's switches make them. */
@RunWith(RobolectricTestRunner::class)
class SettingViewModelTest {
    @Test
    fun twoSwitchesFlippedInARowAreBothStored() {
        val store = SettingsStore(ApplicationProvider.getApplicationContext())
        runBlocking { store.setProviders(listOf(ProviderSetting.OpenAI(id = "a"), ProviderSetting.OpenAI(id = "b"))) }
        val viewModel = SettingViewModel(store)
        awaitOnMain { viewModel.providers.value.size == 2 }

        viewModel.toggleEnabled("a")
        viewModel.toggleEnabled("b")
        awaitOnMain { runBlocking { store.providersFlow.first() }.none { it.enabled } }
        assertEquals(listOf("a", "b"), runBlocking { store.providersFlow.first() }.map { it.id })
    }

    private fun awaitOnMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
