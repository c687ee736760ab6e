/*
 * Holds four singleton composable lambdas, each rendering one fixed Chinese text label, so callers
 * reuse these instances rather than building new lambdas.
 */
package me.quanebex.colorprism2.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSceneCountSelectionKt {
    /**
     * Label text meaning "automatic".
     */
    @JvmField
    val autoLabel: @Composable () -> Unit = {
        Text(
            text = "自动",
        )
    }

    /**
     * Label text meaning "specified count".
     */
    @JvmField
    val fixedCountLabel: @Composable () -> Unit = {
        Text(
            text = "指定数量",
        )
    }

    /**
     * Its RowScope receiver means it can only be placed in row content; the text means "remove one
     * shot".
     */
    @JvmField
    val removeShotLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "减少一镜",
        )
    }

    /**
     * Mirrors removeShotLabel; the text means "add one shot".
     */
    @JvmField
    val addShotLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "增加一镜",
        )
    }
}
