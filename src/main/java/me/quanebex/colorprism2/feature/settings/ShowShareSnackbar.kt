/*
 * Shows a fixed snackbar message and suspends until that snackbar is dismissed or its action is
 * used.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showShareSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("分享 provider 配置即将推出 — M3")
}
