/*
 * Renders one CutRevisionUiState and sends every edit back through callbacks; apart from a
 * slider's in-progress drag, it holds no state of its own. The phase decides which controls are
 * live. The four in-flight phases disable everything, save needs dirty set, the quote needs a
 * clean saved revision, and export needs a quote plus the READY_TO_EXPORT or FAILED phase. Each
 * working item gets a row for moving it, trimming its source window and toggling the transition
 * after it. cutPhaseLabel and cutFailureMessage turn the phase and the failure into short
 * user-facing text.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutTransition
import me.quanebex.colorprism2.creation.api.CutTransitionKind

/**
 * The duration sent when a transition is switched to fade.
 */
private const val FADE_DURATION_MILLIS = 500L

/**
 * The cut of one version: shot order, each shot's source window and the transition after it, then
 * save, export quote, export and adapting to the current takes.
 */
@Composable
internal fun CutRevisionPanel(
    state: CutRevisionUiState,
    onMove: (Int, Int) -> Unit,
    onTrim: (CutItem, Long, Long) -> Unit,
    onTransition: (CutItem, CutTransition) -> Unit,
    onSave: () -> Unit,
    onRequestQuote: () -> Unit,
    onAdaptToTakes: () -> Unit,
    onSubmitExport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // IDLE, READY, READY_TO_EXPORT, FAILED and SUCCEEDED leave the controls enabled; only these
    // four in-flight phases disable them.
    val busy = state.phase == CutRevisionPhase.LOADING ||
        state.phase == CutRevisionPhase.SAVING ||
        state.phase == CutRevisionPhase.QUOTING ||
        state.phase == CutRevisionPhase.SUBMITTING
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("剪辑顺序", style = MaterialTheme.typography.titleSmall)
        cutPhaseLabel(state)?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Each row receives its position, which drives the move targets, the 1-based label and the
        // test tag.
        state.workingItems.forEachIndexed { index, item ->
            CutItemRow(
                item = item,
                index = index,
                isLast = index == state.workingItems.lastIndex,
                enabled = !busy,
                onMove = onMove,
                onTrim = onTrim,
                onTransition = onTransition,
            )
        }
        // A null cutRevision counts as not stale, so the adapt button stays hidden.
        if (state.cutRevision?.stale == true) {
            OutlinedButton(
                onClick = onAdaptToTakes,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("cut_adapt_to_takes"),
            ) { Text("按当前镜头更新剪辑") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = onSave,
                enabled = !busy && state.dirty,
                modifier = Modifier.testTag("cut_save"),
            ) { Text("保存剪辑") }
            // Unlike save, the quote needs a clean state and an existing revision, so edits must
            // be saved before quoting.
            OutlinedButton(
                onClick = onRequestQuote,
                enabled = !busy && !state.dirty && state.cutRevision != null,
                modifier = Modifier.testTag("cut_export_quote"),
            ) { Text("检查导出") }
            // SUCCEEDED is not among the allowed phases, so export turns off once a submission
            // succeeds.
            OutlinedButton(
                onClick = onSubmitExport,
                // A failed export keeps its quote, so it can be retried under the same operation id.
                enabled = !busy && (state.phase == CutRevisionPhase.READY_TO_EXPORT || state.phase == CutRevisionPhase.FAILED) && state.quote != null,
                modifier = Modifier.testTag("cut_export"),
            ) { Text("导出剪辑") }
        }
        // The failure text appears in any phase as long as state.failure is set.
        state.failure?.let { failure ->
            Text(
                cutFailureMessage(failure),
                modifier = Modifier.testTag("cut_revision_error"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CutItemRow(
    item: CutItem,
    index: Int,
    isLast: Boolean,
    enabled: Boolean,
    onMove: (Int, Int) -> Unit,
    onTrim: (CutItem, Long, Long) -> Unit,
    onTransition: (CutItem, CutTransition) -> Unit,
) {
    // The range follows the drag locally and goes to the holder when the drag ends.
    var window by remember(item.sceneId, item.sourceInMillis, item.sourceOutMillis) {
        // Keyed on the scene and the holder's window, so when the saved window changes, for
        // example from 0..4000 to 500..4000, the local range resets to it.
        mutableStateOf(item.sourceInMillis.toFloat()..item.sourceOutMillis.toFloat())
    }
    Column(modifier = Modifier.fillMaxWidth().testTag("cut_item_${index + 1}")) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The duration is shown in seconds with one decimal, for example 1500 ms as 1.5.
            Text(
                "镜头 ${index + 1} · %.1f 秒".format(item.durationMillis / 1_000.0),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Move up is off for the first row and move down is off for the last, so onMove never
            // gets a target outside the list.
            TextButton(onClick = { onMove(index, index - 1) }, enabled = enabled && index > 0) { Text("上移") }
            TextButton(onClick = { onMove(index, index + 1) }, enabled = enabled && !isLast) { Text("下移") }
        }
        // onTrim fires once per drag, with the float ends truncated to whole milliseconds;
        // coerceAtLeast(1) turns a zero artifact duration into the range 0..1, so the range is
        // never empty.
        RangeSlider(
            value = window,
            onValueChange = { window = it },
            onValueChangeFinished = {
                onTrim(item, window.start.toLong(), window.endInclusive.toLong())
            },
            valueRange = 0f..item.artifactDurationMillis.coerceAtLeast(1L).toFloat(),
            enabled = enabled,
        )
        // The last shot has nothing after it, so it keeps a plain cut.
        if (!isLast) {
            // The toggle has two outcomes: a fade becomes a plain cut of 0 ms, and any other kind
            // becomes a 500 ms fade.
            val fading = item.transitionAfter.kind == CutTransitionKind.FADE
            TextButton(
                onClick = {
                    onTransition(
                        item,
                        if (fading) {
                            CutTransition(CutTransitionKind.CUT, 0L)
                        } else {
                            CutTransition(CutTransitionKind.FADE, FADE_DURATION_MILLIS)
                        },
                    )
                },
                enabled = enabled,
            ) { Text(if (fading) "转场：淡入淡出" else "转场：直接切换") }
        }
    }
}

/**
 * The when has no else, so a new phase must get a label here; in idle, ready and failed, the label
 * appears only when there are unsaved changes.
 */
private fun cutPhaseLabel(state: CutRevisionUiState): String? = when (state.phase) {
    CutRevisionPhase.IDLE, CutRevisionPhase.READY, CutRevisionPhase.FAILED -> if (state.dirty) "有未保存的改动" else null
    CutRevisionPhase.LOADING -> "正在读取剪辑"
    CutRevisionPhase.SAVING -> "正在保存剪辑"
    CutRevisionPhase.QUOTING -> "正在检查导出条件"
    CutRevisionPhase.READY_TO_EXPORT -> "可以导出这个剪辑"
    CutRevisionPhase.SUBMITTING -> "正在提交导出"
    CutRevisionPhase.SUCCEEDED -> "剪辑导出已提交，原版本仍保留"
}

/**
 * Rejected codes map to specific texts, and any unlisted code falls back to a generic message.
 */
private fun cutFailureMessage(failure: CreationFailure): String = when (failure) {
    CreationFailure.Offline -> "网络暂时不可用，改动已保留"
    // Both sign-in failures share one message asking the user to re-enter.
    CreationFailure.AuthenticationRequired, CreationFailure.IdentityRevoked -> "登录状态已失效，请重新进入"
    is CreationFailure.Conflict -> "剪辑已在别处变化，请重新读取"
    is CreationFailure.Rejected -> when (failure.code) {
        "cut_revision_invalid" -> "这个调整超出了镜头范围"
        "cut_revision_unsaved" -> "请先保存剪辑"
        "cut_revision_stale", "cut_quote_blocked" -> "镜头已更新，请先按当前镜头更新剪辑"
        else -> "剪辑暂时无法完成"
    }
    is CreationFailure.Unknown -> "剪辑结果暂时无法确认"
}
