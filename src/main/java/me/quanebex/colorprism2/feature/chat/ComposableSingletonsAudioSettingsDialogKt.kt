/*
 * Holds fixed composable lambdas, each showing constant Chinese text; their receiver types (none,
 * LazyItemScope or RowScope) decide which kind of slot each can fill.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable content (titles, labels and button texts) used by the audio settings dialog.
object `ComposableSingletons$AudioSettingsDialogKt` {
    internal val audioSettingsTitle: @Composable () -> Unit = {
        Text("声音设置")
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as a lazy-list item's
     * content; the body never uses the receiver.
     */
    internal val keepOriginalAudioSectionTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "保留分镜原声",
            style = MaterialTheme.typography.titleSmall
        )
    }

    /**
     * Uses onSurfaceVariant color and bodySmall style, unlike the titleSmall section headings, so
     * the hint reads as secondary text.
     */
    internal val noOriginalAudioHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "当前没有可保留的原片声音。需要已就绪、带声音的视频原片。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Emits two siblings, a divider and then the title; the 4.dp top padding keeps the text off
     * the divider, as in duckingSectionTitle.
     */
    internal val backgroundMusicSectionTitle: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text(
            text = "背景音乐",
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.titleSmall
        )
    }

    internal val noBackgroundMusicLabel: @Composable () -> Unit = {
        Text("不使用")
    }

    internal val duckingSectionTitle: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text(
            text = "原声闪避",
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.titleSmall
        )
    }

    internal val noDuckingLabel: @Composable () -> Unit = {
        Text("不闪避")
    }

    internal val autoDuckingLabel: @Composable () -> Unit = {
        Text("自动闪避")
    }

    /**
     * These labels take no receiver, so they fit any plain composable slot.
     */
    internal val stopGenerationLabel: @Composable () -> Unit = {
        Text("停止生成")
    }

    internal val continueWithoutBgmLabel: @Composable () -> Unit = {
        Text("继续无 BGM")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this and
     * cancelButtonContent can be passed directly as button content.
     */
    internal val resyncButtonContent: @Composable RowScope.() -> Unit = {
        Text("重新同步")
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
