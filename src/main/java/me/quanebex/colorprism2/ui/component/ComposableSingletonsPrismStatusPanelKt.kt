/*
 * Keeps one shared column-scoped composable lambda that renders nothing, exposed as a static field
 * through @JvmField so every caller reuses the same instance.
 */
package me.quanebex.colorprism2.ui.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPrismStatusPanelKt {
    // Content that draws nothing.
    @JvmField
    val emptyContent: @Composable ColumnScope.() -> Unit = {}
}
