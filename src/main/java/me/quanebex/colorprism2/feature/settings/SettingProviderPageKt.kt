/*
 * Holds fixed composable lambdas for the provider settings page: the top bar title, action icons
 * for recommending, importing and adding providers, the search field's placeholder and icons, the
 * add-provider dialog's title and cancel text, and a drag handle icon. Each lambda is a property
 * of a singleton object, so it is created once and the same instance is reused.
 */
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
 * Properties are initialized together when the object is first accessed and never reassigned.
 */
internal object `ComposableSingletons$SettingProviderPageKt` {
    internal val providersTopBarTitle: @Composable () -> Unit =
        { Text(text = "提供商"); Unit }
    /**
     * The trailing Unit only makes the lambda's return value explicit; Icon already returns Unit.
     */
    internal val recommendProviderIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = "Recommend provider",
            )
            Unit
        }
    internal val importFromQrIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.FileDownload,
                contentDescription = "Import from QR",
            )
            Unit
        }
    internal val addProviderIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = "Add provider",
            )
            Unit
        }
    internal val searchFieldPlaceholder: @Composable () -> Unit =
        { Text(text = "搜索提供商"); Unit }
    /**
     * A null description marks the icon as decorative, so accessibility services skip it and the
     * placeholder text describes the field.
     */
    internal val searchFieldLeadingIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
            )
            Unit
        }
    internal val clearSearchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "Clear",
            )
            Unit
        }

    // Empty content slot
    internal val noTrailingIcon: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * directly as a button's content.
     */
    internal val cancelAddProviderButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(text = "取消")
        }

    internal val addProviderDialogTitle: @Composable () -> Unit =
        {
            Text(text = "添加提供商")
        }

    /**
     * Unlike the other icons, which use the default content color, this tint is read from the
     * current theme's colorScheme each time it composes.
     */
    internal val dragHandleIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.DragHandle,
                contentDescription = "Drag to reorder",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
}
