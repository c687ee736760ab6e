/*
 * Collects each emitted status list into the given state by replacing its value, so readers of
 * that state see the latest list.
 */
package me.quanebex.colorprism2.ui.pages.debug

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.ai.ProviderStatus

internal class ApiTabStatusCollector(
    private val statuses: MutableState<List<ProviderStatus>>,
) : FlowCollector<List<ProviderStatus>> {
    override suspend fun emit(value: List<ProviderStatus>) {
        statuses.value = value
    }
}
