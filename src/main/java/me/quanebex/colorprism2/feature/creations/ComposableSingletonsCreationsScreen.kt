/*
 * Keeps ready-made Compose content lambdas for the creations screen: button bodies built from an
 * icon and a label, a top bar title and a refresh icon. Each is an object property, so each lambda
 * is created once and reused wherever the screen passes it in.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DashboardCustomize
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCreationsScreen {
    /**
     * The RowScope receiver lets this fill a row-shaped content slot; an 18 dp icon sits before
     * the "start from album" label with an 8 dp gap.
     */
    internal val startFromAlbumButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Outlined.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp)); Text("从相册开始", modifier = Modifier.padding(start = 8.dp)) }
    internal val emptyStateUseTemplateButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Outlined.DashboardCustomize, contentDescription = null, modifier = Modifier.size(18.dp)); Text("使用模板", modifier = Modifier.padding(start = 8.dp)) }
    /**
     * Matches the empty-state template button except for a 6 dp gap.
     */
    internal val headerUseTemplateButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Outlined.DashboardCustomize, contentDescription = null, modifier = Modifier.size(18.dp)); Text("使用模板", modifier = Modifier.padding(start = 6.dp)) }
    internal val errorRetryButtonContent: @Composable RowScope.() -> Unit = { Text("重试") }
    internal val topBarTitle: @Composable () -> Unit = { Text("我的创作") }
    internal val refreshFailedRetryButtonContent: @Composable RowScope.() -> Unit = { Text("重试") }
    /**
     * The only icon here with a content description; the others use null beside a visible label.
     */
    internal val refreshIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "刷新创作和封面") }
}
