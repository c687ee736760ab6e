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
    /**
     * App title, shown bold in the theme's titleLarge style.
     */
    internal val `lambda$-1026623812`: @Composable () -> Unit = {
        Text(
            text = "ColorPrism",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * contentDescription is read out by accessibility services, so these icon labels should stay
     * meaningful.
     */
    internal val `lambda$-715933489`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.VideoLibrary,
            contentDescription = "我的创作",
        )
    }

    internal val `lambda$1474366698`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.BugReport,
            contentDescription = "调试信息",
        )
    }

    internal val `lambda$1292680134`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "设置",
        )
    }

    /**
     * Held as a single object property, so the same HomeIntro lambda instance is reused on every
     * recomposition.
     */
    internal val `lambda$1155761141`: @Composable LazyItemScope.() -> Unit = {
        HomeIntro()
    }

    /**
     * The RowScope receiver lets these labels be passed straight in as row content.
     */
    internal val `lambda$-1150733607`: @Composable RowScope.() -> Unit = {
        Text("一起创作")
    }

    internal val `lambda$1910057920`: @Composable RowScope.() -> Unit = {
        Text("选择素材")
    }

    internal val `lambda$-2066639917`: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    internal val `lambda$-1645588274`: @Composable RowScope.() -> Unit = {
        Text("重新检查")
    }
}
