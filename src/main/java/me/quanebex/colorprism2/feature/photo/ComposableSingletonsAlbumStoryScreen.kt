/*
 * Holds fixed pieces of UI for the album story screen as composable lambdas that are built once
 * and handed out through internal getters. Each private field stores one lambda, and its getter
 * returns that same instance on every read, so a caller passing it into a slot gets an identical
 * reference on each recomposition. Lambdas with a RowScope receiver fit row-based slots such as
 * button content, those with a LazyItemScope receiver fit lazy list items, and plain ones fit
 * slots such as a top bar title or navigation icon. None of them take arguments or read state, so
 * each shows the same text and icons every time.
 */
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
 * As a Kotlin object, its fields are initialized together on first access and then shared for the
 * life of the process.
 */
internal object `ComposableSingletons$AlbumStoryScreenKt` {
    private val storedTopBarTitle: @Composable () -> Unit = { Text(text = "从素材开始创作") }

    /**
     * The arrow is the only content of this slot, so it keeps a contentDescription for screen
     * readers.
     */
    private val storedBackToPhotoIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回素材页") }

    private val storedErrorBackToIdeasButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "返回选择方向") }

    /**
     * Idea list header: a headlineSmall SemiBold title above a bodyMedium note tinted
     * onSurfaceVariant, stacked with 6 dp between them.
     */
    private val storedIdeaListHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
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
     * The icon has a null contentDescription because the text beside it already names the action;
     * the icon is 18 dp and the text starts 6 dp after it.
     */
    private val storedAnsweringBackToIdeasButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text = "返回创意列表",
                modifier = Modifier.padding(start = 6.dp))
    }

    /**
     * Shows the same text as storedErrorBackToIdeasButtonContent but is a separate instance with
     * its own getter, so changing one leaves the other as it is.
     */
    private val storedQuestionErrorBackToIdeasButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "返回选择方向") }

    private val storedQuestionDividerItem: @Composable (LazyItemScope.() -> Unit) = { HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant) }

    /**
     * Same icon-then-text layout as the answering back button, but with the AutoAwesome icon and
     * an 8 dp gap before the text.
     */
    private val storedStartWithIdeaButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text = "以这个方向开始创作",
                modifier = Modifier.padding(start = 8.dp))
    }

    private val storedCustomAnswerFieldLabel: @Composable () -> Unit = { Text(text = "自定义回答") }

    /**
     * The 500-character limit appears only as text here; nothing in this object checks input
     * length.
     */
    private val storedCustomAnswerSupportingText: @Composable () -> Unit = { Text(text = "确认后提交，最多 500 字") }

    private val storedBackToOptionsButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "返回选项") }

    private val storedUseCustomAnswerButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "用这个回答") }

    private val storedWriteCustomAnswerButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "自定义回答") }

    private val storedSkipQuestionButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "跳过此题") }

    internal val useCustomAnswerButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedUseCustomAnswerButtonContent

    internal val questionErrorBackToIdeasButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedQuestionErrorBackToIdeasButtonContent

    internal val questionDividerItem: @Composable (LazyItemScope.() -> Unit)
        get() = storedQuestionDividerItem

    internal val customAnswerFieldLabel: @Composable (() -> Unit)
        get() = storedCustomAnswerFieldLabel

    internal val backToOptionsButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedBackToOptionsButtonContent

    internal val skipQuestionButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedSkipQuestionButtonContent

    internal val topBarTitle: @Composable (() -> Unit)
        get() = storedTopBarTitle

    internal val backToPhotoIcon: @Composable (() -> Unit)
        get() = storedBackToPhotoIcon

    internal val customAnswerSupportingText: @Composable (() -> Unit)
        get() = storedCustomAnswerSupportingText

    internal val errorBackToIdeasButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedErrorBackToIdeasButtonContent

    internal val ideaListHeaderItem: @Composable (LazyItemScope.() -> Unit)
        get() = storedIdeaListHeaderItem

    internal val startWithIdeaButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedStartWithIdeaButtonContent

    internal val answeringBackToIdeasButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedAnsweringBackToIdeasButtonContent

    internal val writeCustomAnswerButtonContent: @Composable (RowScope.() -> Unit)
        get() = storedWriteCustomAnswerButtonContent
}
