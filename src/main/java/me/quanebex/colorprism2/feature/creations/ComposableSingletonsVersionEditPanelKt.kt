/*
 * Holds two fixed RowScope button contents, each an outlined icon followed by a label with a 6.dp
 * start gap, created once and reused.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ComposableSingletons 类
object `ComposableSingletons$VersionEditPanelKt` {
    val `confirmButtonContent`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null
        )
        Text(
            text = "确认生成剪辑",
            modifier = Modifier.`padding`(start = 6.dp)
        )
    }

    /**
     * Uses the refresh icon rather than a check mark. Its null description leaves the text as the
     * only accessible label.
     */
    val `checkConditionsContent`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null
        )
        Text(
            text = "检查裁剪条件",
            modifier = Modifier.`padding`(start = 6.dp)
        )
    }
}
