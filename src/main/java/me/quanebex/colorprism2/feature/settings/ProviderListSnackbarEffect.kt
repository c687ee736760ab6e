package me.quanebex.colorprism2.feature.settings

import androidx.compose.material3.SnackbarHostState

/**
 * Shows the coming-soon snackbar for the recommended provider list.
 */
class ProviderListSnackbarEffect(private val snackbarHostState: SnackbarHostState) {
    /**
     * Suspends until the snackbar is dismissed or times out, so call it from a coroutine.
     */
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("推荐 provider 列表即将推出 — M3")
    }
}
