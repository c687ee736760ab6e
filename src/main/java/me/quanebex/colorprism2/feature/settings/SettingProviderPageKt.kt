package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each member is a composable that captures nothing, so it is kept as one shared instance and
 * callers pass the same lambda object on every recomposition instead of allocating a new one.
 */
internal object `ComposableSingletons$SettingProviderPageKt` {
    internal val `lambda$1621034519`: @Composable () -> Unit =
        { Text(text = "提供商"); Unit }
    internal val `lambda$95114474`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = "Recommend provider",
            )
            Unit
        }
    internal val `lambda$-1630503519`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.FileDownload,
                contentDescription = "Import from QR",
            )
            Unit
        }
    internal val `lambda$-1572521246`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = "Add provider",
            )
            Unit
        }
    internal val `lambda$2053511860`: @Composable () -> Unit =
        { Text(text = "搜索提供商"); Unit }
    /**
     * A null content description marks this icon as decorative, so accessibility services do not
     * announce it.
     */
    internal val `lambda$1004139859`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
            )
            Unit
        }
    internal val `lambda$1683572313`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "Clear",
            )
            Unit
        }

    // Empty content slot
    internal val `lambda$1844194049`: @Composable () -> Unit = {}

    /**
     * The RowScope receiver fits a Row-based content slot; the body uses no RowScope members.
     */
    internal val `lambda$-1068398528`: @Composable RowScope.() -> Unit =
        {
            Text(text = "取消")
        }

    internal val `lambda$1883276293`: @Composable () -> Unit =
        {
            Text(text = "添加提供商")
        }

    /**
     * The tint reads the theme when the icon is composed, so it follows the current colour scheme
     * even though the lambda instance is shared.
     */
    internal val `lambda$-1233812383`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.DragHandle,
                contentDescription = "Drag to reorder",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
}
