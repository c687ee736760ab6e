/*
 * Holds fixed button labels and status icons as composable lambdas that are created once and
 * returned unchanged by internal getters. Status icons are plain lambdas for icon slots, one per
 * asset state such as pending, copying, ready, failed, invalid or needing reselection, while
 * button labels take a RowScope receiver so they can be placed directly as button content. Because
 * each getter returns its stored instance, callers get the same reference on every read and every
 * recomposition. Several entries render identical content yet are kept as distinct fields with
 * distinct getters, so each call site can be changed on its own.
 */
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
 * As a Kotlin object, its fields are initialized together on first access and shared for the life
 * of the process.
 */
internal object `ComposableSingletons$PhotoScreenKt` {
    private val storedRetryAnalysisLabel: @Composable (RowScope.() -> Unit) = { Text(text = "重试本次照片分析") }

    /**
     * Refresh icon, an 8 dp Spacer, then text; the icon has no contentDescription since the text
     * states the action. The two labels below repeat this three-part layout.
     */
    private val storedRecoverProjectSelectionLabel: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "返回项目并重新选择")
    }

    private val storedRetryProjectUploadLabel: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "重新处理项目素材")
    }

    private val storedRetryUploadLabel: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "重新开始上传")
    }

    /**
     * Text-only, unlike the retry labels above that lead with a Refresh icon.
     */
    private val storedCancelProjectUploadLabel: @Composable (RowScope.() -> Unit) = { Text(text = "取消并返回") }

    private val storedPhotoTopBarTitle: @Composable (() -> Unit) = { Text(text = "相册") }

    /**
     * Stands alone in its slot, so it carries a contentDescription, unlike the status icons below.
     */
    private val storedBackNavigationIcon: @Composable (() -> Unit) = { Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回",
        ) }

    private val storedRetryAnalysisCardLabel: @Composable (RowScope.() -> Unit) = { Text(text = "重试分析") }

    private val storedContinueWithoutAnalysisLabel: @Composable (RowScope.() -> Unit) = { Text(text = "仅用基础信息继续") }

    private val storedPendingStatusIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.HourglassTop,
            contentDescription = null) }

    /**
     * The copying state shows an indeterminate spinner instead of an icon: 18 dp with a 2 dp
     * stroke, colored from LocalContentColor.current so it follows the content color the enclosing
     * component provides, the same color an Icon takes by default.
     */
    private val storedCopyingStatusIcon: @Composable (() -> Unit) = { CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current,
        ) }

    private val storedReadyStatusIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null) }

    private val storedFailedStatusIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    /**
     * Icon and text sit with no Spacer, so any gap between them depends on the arrangement of the
     * row that hosts this content.
     */
    private val storedRetrySaveLabel: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Refresh,
            contentDescription = null)
        Text(text = "重试")
    }

    private val storedReselectLabel: @Composable (RowScope.() -> Unit) = { Text(text = "重新选择") }

    /**
     * This, the invalid, motion-unavailable and failed icons all draw ErrorOutline with no
     * description, so the icon alone does not tell these states apart.
     */
    private val storedReselectStatusIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    /**
     * Same text as storedReselectLabel and storedReselectLabelForInvalidImage, but a separate
     * instance, so editing one leaves the others unchanged.
     */
    private val storedReselectLabelForReselectRequired: @Composable (RowScope.() -> Unit) = { Text(text = "重新选择") }

    private val storedInvalidStatusIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    private val storedReselectLabelForInvalidImage: @Composable (RowScope.() -> Unit) = { Text(text = "重新选择") }

    private val storedMotionUnavailableStatusIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null) }

    private val storedAcceptStaticLabel: @Composable (RowScope.() -> Unit) = { Text(text = "按静态照片使用") }

    /**
     * As with the retry-save label, the DeleteOutline icon and text sit side by side with no
     * Spacer.
     */
    private val storedRemoveAssetLabel: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.DeleteOutline,
                contentDescription = null)
        Text(text = "移除")
    }

    internal val reselectStatusIcon: @Composable (() -> Unit)
        get() = storedReselectStatusIcon

    internal val retrySaveLabel: @Composable (RowScope.() -> Unit)
        get() = storedRetrySaveLabel

    internal val retryAnalysisLabel: @Composable (RowScope.() -> Unit)
        get() = storedRetryAnalysisLabel

    internal val invalidStatusIcon: @Composable (() -> Unit)
        get() = storedInvalidStatusIcon

    internal val continueWithoutAnalysisLabel: @Composable (RowScope.() -> Unit)
        get() = storedContinueWithoutAnalysisLabel

    internal val recoverProjectSelectionLabel: @Composable (RowScope.() -> Unit)
        get() = storedRecoverProjectSelectionLabel

    internal val acceptStaticLabel: @Composable (RowScope.() -> Unit)
        get() = storedAcceptStaticLabel

    internal val motionUnavailableStatusIcon: @Composable (() -> Unit)
        get() = storedMotionUnavailableStatusIcon

    internal val failedStatusIcon: @Composable (() -> Unit)
        get() = storedFailedStatusIcon

    internal val pendingStatusIcon: @Composable (() -> Unit)
        get() = storedPendingStatusIcon

    internal val reselectLabel: @Composable (RowScope.() -> Unit)
        get() = storedReselectLabel

    internal val retryAnalysisCardLabel: @Composable (RowScope.() -> Unit)
        get() = storedRetryAnalysisCardLabel

    internal val photoTopBarTitle: @Composable (() -> Unit)
        get() = storedPhotoTopBarTitle

    internal val retryUploadLabel: @Composable (RowScope.() -> Unit)
        get() = storedRetryUploadLabel

    internal val reselectLabelForInvalidImage: @Composable (RowScope.() -> Unit)
        get() = storedReselectLabelForInvalidImage

    internal val backNavigationIcon: @Composable (() -> Unit)
        get() = storedBackNavigationIcon

    internal val readyStatusIcon: @Composable (() -> Unit)
        get() = storedReadyStatusIcon

    internal val reselectLabelForReselectRequired: @Composable (RowScope.() -> Unit)
        get() = storedReselectLabelForReselectRequired

    internal val removeAssetLabel: @Composable (RowScope.() -> Unit)
        get() = storedRemoveAssetLabel

    internal val cancelProjectUploadLabel: @Composable (RowScope.() -> Unit)
        get() = storedCancelProjectUploadLabel

    internal val retryProjectUploadLabel: @Composable (RowScope.() -> Unit)
        get() = storedRetryProjectUploadLabel

    internal val copyingStatusIcon: @Composable (() -> Unit)
        get() = storedCopyingStatusIcon
}
