package me.quanebex.colorprism2.feature.messages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 消息页面中复用的、不捕获任何状态的 @Composable lambda。
 */
internal object ComposableSingletonsMessagesScreenKt {
    //刷新图标
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "刷新消息",
        )
    }

    //标题行
    internal val headingItem: @Composable LazyItemScope.() -> Unit = {
        MessagesHeading()
    }

    //空状态
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        EmptyMessageCard()
    }

    //加载更多按钮
    internal val loadMoreButtonContent: @Composable RowScope.() -> Unit = {
        Text("加载更多")
    }

    //体验提示卡片
    internal val experienceTipItem: @Composable LazyItemScope.() -> Unit = {
        ExperienceTipCard()
    }

    //消息行按钮"查看 + ->"
    internal val viewMessageButtonContent: @Composable RowScope.() -> Unit = {
        Text("查看")
        Spacer(Modifier.width(4.dp))
        Text("→")
    }

    //空状态标题
    internal val emptyStateCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "还没有创作消息",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        //空状态正文
        Text(
            text = "开始创作后，在这里查看项目状态。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    //体验提示标题
    internal val experienceTipCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "体验提示",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        //体验提示正文
        Text(
            text = "项目状态会在打开应用后同步；当前不发送系统后台通知。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        //帮助消息
        Text(
            text = "帮助信息",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    //重试按钮
    internal val syncFailureRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    //重试按钮
    internal val loadFailedRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
}
