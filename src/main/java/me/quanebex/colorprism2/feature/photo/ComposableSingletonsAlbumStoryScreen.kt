package me.quanebex.colorprism2.feature.photo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content that captures nothing is stored once in this object, so every caller gets the same
 * instance. Because the parameter is equal on each recomposition, the composables receiving it can
 * skip. Changing any text below changes it everywhere its getter is used.
 */
internal object `ComposableSingletons$AlbumStoryScreenKt` {
    private val lambda1195766772: @Composable () -> Unit = { Text(text = "从素材开始创作") }

    /**
     * This icon has its own description because no text sits beside it. Without one, a screen
     * reader would announce nothing for it.
     */
    private val lambda1272009876: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回素材页") }

    private val lambda1500578220: @Composable (RowScope.() -> Unit) = { Text(text = "返回选择方向") }

    /**
     * The header is a lazy list item, so it scrolls with the options rather than staying pinned.
     */
    private val lambda1861525687: @Composable (LazyItemScope.() -> Unit) = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text = "选择一个故事方向",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold)
            Text(text = "这些方向只使用本次素材与已确认的信息。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    /**
     * The arrow has a null description because the text next to it already names the action.
     */
    private val lambda591891702: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text = "返回创意列表",
                modifier = Modifier.padding(start = 6.dp))
    }

    /**
     * This shows the same text as the holder above but is a separate instance, so editing one
     * leaves the other unchanged.
     */
    private val lambdaNeg642905941: @Composable (RowScope.() -> Unit) = { Text(text = "返回选择方向") }

    private val lambdaNeg771903474: @Composable (LazyItemScope.() -> Unit) = { HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant) }

    private val lambda2079183068: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text = "以这个方向开始创作",
                modifier = Modifier.padding(start = 8.dp))
    }

    private val lambdaNeg878131904: @Composable () -> Unit = { Text(text = "自定义回答") }

    /**
     * This only displays the 500-character limit; nothing here enforces it.
     */
    private val lambda1303357133: @Composable () -> Unit = { Text(text = "确认后提交，最多 500 字") }

    private val lambda1001871988: @Composable (RowScope.() -> Unit) = { Text(text = "返回选项") }

    private val lambdaNeg1552536747: @Composable (RowScope.() -> Unit) = { Text(text = "用这个回答") }

    private val lambda989915719: @Composable (RowScope.() -> Unit) = { Text(text = "自定义回答") }

    private val lambda1107562548: @Composable (RowScope.() -> Unit) = { Text(text = "跳过此题") }

    /**
     * Each getter returns the stored instance, so reading it allocates nothing and its identity
     * stays stable across recompositions.
     */
    internal val `lambda$-1552536747`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg1552536747

    internal val `lambda$-642905941`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg642905941

    internal val `lambda$-771903474`: @Composable (LazyItemScope.() -> Unit)
        get() = lambdaNeg771903474

    internal val `lambda$-878131904`: @Composable (() -> Unit)
        get() = lambdaNeg878131904

    internal val `lambda$1001871988`: @Composable (RowScope.() -> Unit)
        get() = lambda1001871988

    internal val `lambda$1107562548`: @Composable (RowScope.() -> Unit)
        get() = lambda1107562548

    internal val `lambda$1195766772`: @Composable (() -> Unit)
        get() = lambda1195766772

    internal val `lambda$1272009876`: @Composable (() -> Unit)
        get() = lambda1272009876

    internal val `lambda$1303357133`: @Composable (() -> Unit)
        get() = lambda1303357133

    internal val `lambda$1500578220`: @Composable (RowScope.() -> Unit)
        get() = lambda1500578220

    internal val `lambda$1861525687`: @Composable (LazyItemScope.() -> Unit)
        get() = lambda1861525687

    internal val `lambda$2079183068`: @Composable (RowScope.() -> Unit)
        get() = lambda2079183068

    internal val `lambda$591891702`: @Composable (RowScope.() -> Unit)
        get() = lambda591891702

    internal val `lambda$989915719`: @Composable (RowScope.() -> Unit)
        get() = lambda989915719
}
