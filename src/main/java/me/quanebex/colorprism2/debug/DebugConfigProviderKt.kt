/*
 * Defines the disabled fallback config and a composable that scopes a given DebugConfig to its
 * content.
 */
@file:JvmName("DebugConfigProviderKt")

package me.quanebex.colorprism2.debug

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import me.quanebex.colorprism2.common.LogRingBuffer

val NoopDebugConfig = DebugConfig(
    enabled = false,
    ringBuffer = LogRingBuffer(),
)

@Composable
fun DebugConfigProvider(
    config: DebugConfig,
    content: @Composable () -> Unit,
) {
    // Readers outside any provider get NoopDebugConfig.
    CompositionLocalProvider(LocalDebugConfig provides config) {
        content()
    }
}
