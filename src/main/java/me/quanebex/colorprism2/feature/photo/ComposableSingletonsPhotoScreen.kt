package me.quanebex.colorprism2.feature.photo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content that captures no state is stored once here, so every caller gets the same instance.
 * Equal parameters let the receiving composables skip recomposition. Editing any label below
 * changes it wherever its getter is read.
 */
internal object `ComposableSingletons$PhotoScreenKt` {
    private val lambdaNeg1647934459: @Composable (RowScope.() -> Unit) = { Text(text = "重试本次照片分析") }

    /**
     * With the RowScope receiver, the enclosing row lays the icon and text side by side. The
     * explicit 8dp spacer sets the gap between them.
     */
    private val lambdaNeg231912783: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "返回项目并重新选择")
    }

    private val lambda541129168: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "重新处理项目素材")
    }

    private val lambda1314171119: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "重新开始上传")
    }

    private val lambda43503563: @Composable (RowScope.() -> Unit) = { Text(text = "取消并返回") }

    private val lambda1112901166: @Composable (() -> Unit) = { Text(text = "相册") }

    /**
     * This icon stands alone, so it carries the description that screen readers announce for it.
     */
    private val lambda1492633665: @Composable (() -> Unit) = { Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回",
        ) }

    private val lambdaNeg988318575: @Composable (RowScope.() -> Unit) = { Text(text = "重试分析") }

    private val lambdaNeg2085458552: @Composable (RowScope.() -> Unit) = { Text(text = "仅用基础信息继续") }

    /**
     * These status icons have null descriptions, so screen readers skip them and the state has to
     * come from accompanying text.
     */
    private val lambdaNeg688703513: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.HourglassTop,
            contentDescription = null) }

    /**
     * At 18dp with a 2dp stroke, the spinner fits a small slot. Reading LocalContentColor makes it
     * follow the enclosing content colour instead of the indicator's default colour.
     */
    private val lambda818348880: @Composable (() -> Unit) = { CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current,
        ) }

    private val lambda159282799: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null) }

    /**
     * Four error icons below have identical content but are separate instances, so changing one
     * leaves the others as they are.
     */
    private val lambdaNeg499783282: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    /**
     * There is no spacer here, unlike the refresh rows above, so any gap between icon and text
     * comes from the enclosing row's arrangement.
     */
    private val lambdaNeg1535688223: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Text(text = "重试")
    }

    /**
     * Three holders show this same label as separate instances, so a wording change has to be made
     * in each one.
     */
    private val lambdaNeg905113320: @Composable (RowScope.() -> Unit) = { Text(text = "重新选择") }

    private val lambdaNeg1158849363: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    private val lambda2100212992: @Composable (RowScope.() -> Unit) = { Text(text = "重新选择") }

    private val lambdaNeg1817915444: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    private val lambda1441146911: @Composable (RowScope.() -> Unit) = { Text(text = "重新选择") }

    private val lambdaNeg286459885: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    private val lambdaNeg236991834: @Composable (RowScope.() -> Unit) = { Text(text = "按静态照片使用") }

    /**
     * Like the retry row, this has no spacer between icon and text.
     */
    private val lambda290233675: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.DeleteOutline,
                contentDescription = null)
        Text(text = "移除")
    }

    /**
     * Each getter returns the stored instance, so repeated reads allocate nothing and keep the
     * same identity.
     */
    internal val `lambda$-1158849363`: @Composable (() -> Unit)
        get() = lambdaNeg1158849363

    internal val `lambda$-1535688223`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg1535688223

    internal val `lambda$-1647934459`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg1647934459

    internal val `lambda$-1817915444`: @Composable (() -> Unit)
        get() = lambdaNeg1817915444

    internal val `lambda$-2085458552`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg2085458552

    internal val `lambda$-231912783`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg231912783

    internal val `lambda$-236991834`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg236991834

    internal val `lambda$-286459885`: @Composable (() -> Unit)
        get() = lambdaNeg286459885

    internal val `lambda$-499783282`: @Composable (() -> Unit)
        get() = lambdaNeg499783282

    internal val `lambda$-688703513`: @Composable (() -> Unit)
        get() = lambdaNeg688703513

    internal val `lambda$-905113320`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg905113320

    internal val `lambda$-988318575`: @Composable (RowScope.() -> Unit)
        get() = lambdaNeg988318575

    internal val `lambda$1112901166`: @Composable (() -> Unit)
        get() = lambda1112901166

    internal val `lambda$1314171119`: @Composable (RowScope.() -> Unit)
        get() = lambda1314171119

    internal val `lambda$1441146911`: @Composable (RowScope.() -> Unit)
        get() = lambda1441146911

    internal val `lambda$1492633665`: @Composable (() -> Unit)
        get() = lambda1492633665

    internal val `lambda$159282799`: @Composable (() -> Unit)
        get() = lambda159282799

    internal val `lambda$2100212992`: @Composable (RowScope.() -> Unit)
        get() = lambda2100212992

    internal val `lambda$290233675`: @Composable (RowScope.() -> Unit)
        get() = lambda290233675

    internal val `lambda$43503563`: @Composable (RowScope.() -> Unit)
        get() = lambda43503563

    internal val `lambda$541129168`: @Composable (RowScope.() -> Unit)
        get() = lambda541129168

    internal val `lambda$818348880`: @Composable (() -> Unit)
        get() = lambda818348880
}
