package me.quanebex.colorprism2.feature.settings

import androidx.compose.material3.SnackbarHostState

/** Shows the coming-soon snackbar for QR code import. */
class QrImportSnackbarEffect(private val snackbarHostState: SnackbarHostState) {
    /**
     * Suspends while shown; a second call waits until the current snackbar ends.
     */
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("二维码导入即将推出 — M3")
    }
}
