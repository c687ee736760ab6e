/*
 * Holds fixed composable lambdas as vals of an object, so each piece of slot content is built once
 * and callers reuse that same instance instead of creating a new lambda on every recomposition.
 * None of the lambdas take parameters, and the only outside values they read come from
 * MaterialTheme. Plain lambdas suit title and icon slots. Lambdas with a RowScope receiver match
 * the content parameter type of Material3 buttons, and the LazyItemScope one can be passed
 * directly as a lazy list item.
 */
package me.quanebex.colorprism2.feature.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Static composable lambdas shared by the discover screen.
internal object `ComposableSingletons$DiscoverScreenKt` {
    internal val discoverTopBarTitle: @Composable () -> Unit = {
        Text(
            text = "发现",
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * The contentDescription gives screen readers a label, which an icon-only control needs
     * because there is no visible text.
     */
    internal val ideaDetailBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }
    internal val ideaDetailTopBarTitle: @Composable () -> Unit = {
        Text(text = "故事详情")
    }
    /**
     * This draws the same back arrow as ideaDetailBackIcon, but it is a separate instance, so
     * editing one leaves the other unchanged.
     */
    internal val mediaViewerBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }
    internal val questionnaireCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭问题"
        )
    }
    internal val customAnswerFieldLabel: @Composable () -> Unit = {
        Text(text = "自定义回答")
    }
    internal val customAnswerFieldPlaceholder: @Composable () -> Unit = {
        Text(text = "写一句就好……")
    }
    /**
     * The RowScope receiver is unused by this body, but it is required for the lambda's type to
     * match button content slots.
     */
    internal val backToChoicesButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "返回选项")
    }
    internal val useCustomAnswerButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "用这个回答")
    }
    internal val skipQuestionButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "这题先跳过")
    }
    /**
     * Sets the colour to the theme's onSurface explicitly instead of inheriting the content colour
     * of the enclosing container.
     */
    internal val viewMaterialsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "查看素材", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * The SemiBold weight overrides the weight in titleMedium, while the other style values are
     * kept.
     */
    internal val confirmInCreationHeadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "进入创作后一起确认",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }
    /**
     * The contentDescription is null because the text next to the icon already names the action,
     * so screen readers do not announce it twice. The 8dp Spacer separates the icon from the text
     * within the row.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text(text = "重试")
    }
    internal val showRecommendedButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "看看推荐")
    }
}
