/*
 * Renders a trim editor for a version: two sliders pick a start and end time in milliseconds, and
 * an action row follows the request phase. The panel keeps no state of its own. Each slider move
 * goes out through the callbacks, and the new values must come back in as windowInMillis and
 * windowOutMillis. Both sliders clamp their output so the start stays at least 1 ms below the end.
 * A failure in state is shown under the row in every phase.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.CreationFailure
import kotlin.math.roundToLong

@Composable
fun VersionEditPanel(
    state: VersionEditUiState,
    maximumDurationMillis: Long,
    windowInMillis: Long,
    windowOutMillis: Long,
    onWindowInChanged: (Long) -> Unit,
    onWindowOutChanged: (Long) -> Unit,
    onRequestQuote: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Raised to at least 1 so neither slider range is inverted; a maximum of 0 gives a start range
    // of 0..0 and an end range of 1..1.
    val safeMaximumDuration = maximumDurationMillis.coerceAtLeast(1L)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("裁剪片段", style = MaterialTheme.typography.titleMedium)
        Text(
            text = "保留 ${windowInMillis.toSecondsLabel()} - ${windowOutMillis.toSecondsLabel()}，旧版本不会被覆盖",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text("开始 ${windowInMillis.toSecondsLabel()}", style = MaterialTheme.typography.labelMedium)
        // The displayed value is clamped into the range so an out-of-range input still draws. A
        // change is capped at windowOutMillis - 1, so an end of 3000 lets the start reach 2999 at
        // most.
        Slider(
            value = windowInMillis.toFloat().coerceIn(0f, safeMaximumDuration.minus(1L).coerceAtLeast(0L).toFloat()),
            onValueChange = { value ->
                onWindowInChanged(
                    value.roundToLong().coerceIn(0L, (windowOutMillis - 1L).coerceAtLeast(0L)),
                )
            },
            valueRange = 0f..safeMaximumDuration.minus(1L).coerceAtLeast(0L).toFloat(),
            // One slider step per 500 ms
            steps = (safeMaximumDuration / 500L).toInt().minus(1).coerceAtLeast(0),
        )
        Text("结束 ${windowOutMillis.toSecondsLabel()}", style = MaterialTheme.typography.labelMedium)
        // A change stays between windowInMillis + 1 and the maximum: with a start of 2000 and a
        // maximum of 10000, the end moves within 2001..10000. If the start already equals the
        // maximum, the end is pinned there.
        Slider(
            value = windowOutMillis.toFloat().coerceIn(1f, safeMaximumDuration.toFloat()),
            onValueChange = { value ->
                onWindowOutChanged(
                    value.roundToLong().coerceIn(
                        windowInMillis.plus(1L).coerceAtMost(safeMaximumDuration),
                        safeMaximumDuration,
                    ),
                )
            },
            valueRange = 1f..safeMaximumDuration.toFloat(),
            steps = (safeMaximumDuration / 500L).toInt().minus(1).coerceAtLeast(0),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only READY_TO_SUBMIT offers submit; IDLE, BLOCKED and FAILED all fall to the else
            // branch, whose button asks for a new quote.
            when (state.phase) {
                VersionEditPhase.REQUESTING_QUOTE,
                VersionEditPhase.SUBMITTING -> CircularProgressIndicator()
                VersionEditPhase.READY_TO_SUBMIT -> Button(onClick = onSubmit, content = `ComposableSingletons$VersionEditPanelKt`.confirmButtonContent)
                VersionEditPhase.SUCCEEDED -> Text("剪辑任务已提交")
                else -> OutlinedButton(onClick = onRequestQuote, content = `ComposableSingletons$VersionEditPanelKt`.checkConditionsContent)
            }
        }
        state.failure?.let { failure ->
            Text(
                text = "裁剪暂未提交：${failure.editMessage()}",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Divides milliseconds by 1000 and keeps one decimal, so 1500 becomes "1.5 秒". The decimal
 * separator follows the default locale.
 */
private fun Long.toSecondsLabel(): String = "%.1f 秒".format(this / 1_000.0)

/**
 * Rejected codes are matched as plain strings, and any code not listed gets the generic rejection
 * text.
 */
private fun CreationFailure.editMessage(): String = when (this) {
    is CreationFailure.Rejected -> when (code) {
        "invalid_edit_window" -> "区间无效"
        "edit_quote_mismatch" -> "版本已变化，请重新检查"
        "edit_quote_blocked" -> "当前版本暂不支持此裁剪"
        else -> "服务端拒绝了本次裁剪"
    }
    is CreationFailure.Conflict -> "版本状态已变化"
    CreationFailure.Offline -> "网络暂时不可用"
    CreationFailure.IdentityRevoked,
    CreationFailure.AuthenticationRequired -> "登录状态已失效"
    is CreationFailure.Unknown -> "结果暂时无法确认"
}
