/*
 * Holds fixed composable lambdas for the home screen: the app title, three outlined icons with
 * Chinese content descriptions, the intro list item and four button labels. Each lambda is stored
 * once in a val on an object, so every call site reuses the same instance.
 */
package me.quanebex.colorprism2.ui.pages.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Shared composable lambdas used by the home screen. */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsHomeScreen {
    internal val appTitle: @Composable () -> Unit = {
        Text(
            text = "ColorPrism",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val creationsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.VideoLibrary,
            contentDescription = "我的创作",
        )
    }

    internal val debugIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.BugReport,
            contentDescription = "调试信息",
        )
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "设置",
        )
    }

    /**
     * The receiver is LazyItemScope, so this can be passed directly as a lazy list item's content.
     * It ignores the scope and only shows HomeIntro.
     */
    internal val introItem: @Composable LazyItemScope.() -> Unit = {
        HomeIntro()
    }

    /**
     * The four button contents take a RowScope receiver to match the content slot of Material3
     * buttons, and each shows a single text label.
     */
    internal val createTogetherButtonContent: @Composable RowScope.() -> Unit = {
        Text("一起创作")
    }

    internal val chooseAssetsButtonContent: @Composable RowScope.() -> Unit = {
        Text("选择素材")
    }

    internal val reloadButtonContent: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    internal val recheckButtonContent: @Composable RowScope.() -> Unit = {
        Text("重新检查")
    }
}
