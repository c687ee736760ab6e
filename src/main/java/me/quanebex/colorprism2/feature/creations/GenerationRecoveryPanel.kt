/*
 * Renders two stateless Compose panels for creation recovery. Each reads a UI state and reports
 * clicks through callbacks, leaving phase changes to the caller. The recovery panel lists each
 * scene's execution status, shows any failure as text, and picks one action from the recovery
 * phase. A retry quote is requested from IDLE or FAILED, and the retry itself runs from
 * READY_TO_RETRY. The version panel offers draft creation from a source version and reuses the
 * recovery failure text as a fallback.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus

@Composable
internal fun GenerationRecoveryPanel(
    state: GenerationRecoveryUiState,
    onRequestQuote: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "分镜生成状态",
            style = MaterialTheme.typography.titleMedium,
        )
        // One row per execution, in list order. An empty list leaves only the title above the
        // failure text and action.
        state.sceneExecutions.forEach { execution ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = execution.sceneId.value,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = execution.status.recoveryLabel(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The failure line depends only on whether failure is non-null, so it can appear alongside
        // any phase, including the spinner.
        state.failure?.let { failure ->
            Text(
                text = failure.recoveryMessage(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // While a quote is requested or a retry runs, the spinner replaces every button, so
        // neither callback can fire in those phases.
        when (state.phase) {
            RecoveryPhase.REQUESTING_QUOTE,
            RecoveryPhase.RETRYING -> CircularProgressIndicator()
            RecoveryPhase.READY_TO_RETRY -> Button(
                onClick = onRetry,
            ) {
                Text("使用当前报价重试")
            }
            RecoveryPhase.IDLE,
            RecoveryPhase.FAILED -> OutlinedButton(onClick = onRequestQuote) {
                Text("获取重试报价")
            }
            // These phases show no action at all, so the panel offers no way forward from them.
            RecoveryPhase.BLOCKED,
            RecoveryPhase.SUCCEEDED -> Unit
        }
    }
}

/**
 * The when is exhaustive, so adding a SceneExecutionStatus value will not compile until it gets a
 * label here.
 */
private fun SceneExecutionStatus.recoveryLabel(): String = when (this) {
    SceneExecutionStatus.QUEUED -> "等待中"
    SceneExecutionStatus.RUNNING -> "生成中"
    SceneExecutionStatus.REUSED -> "已复用"
    SceneExecutionStatus.SUCCEEDED -> "已完成"
    SceneExecutionStatus.FAILED -> "失败，可恢复"
    SceneExecutionStatus.CANCELED -> "已取消，可恢复"
    SceneExecutionStatus.UNKNOWN -> "需要更新应用"
}

/**
 * Rejected and Conflict are split by their code string. Only the two literal codes get specific
 * text, and any other code falls to that type's generic message. IdentityRevoked and
 * AuthenticationRequired share one message.
 */
private fun CreationFailure.recoveryMessage(): String = when (this) {
    is CreationFailure.Rejected -> if (code == "provider_submission_unknown") {
        "Provider 状态尚未确认，暂不能重试"
    } else {
        "恢复条件未满足"
    }
    is CreationFailure.Conflict -> if (code == "job_not_resumable") {
        "任务已不能恢复"
    } else {
        "任务状态已变化"
    }
    CreationFailure.Offline -> "网络暂时不可用"
    CreationFailure.IdentityRevoked,
    CreationFailure.AuthenticationRequired -> "登录状态已失效"
    is CreationFailure.Unknown -> "恢复结果暂时无法确认"
}

@Composable
fun VersionContinuePanel(
    state: VersionContinueUiState,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "从版本继续",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "源版本：" + state.sourceVersionId.value,
            style = MaterialTheme.typography.bodyMedium,
        )
        // FAILED and CONFLICT show the same button as IDLE, so a repeat attempt calls onContinue
        // exactly as the first did.
        when (state.phase) {
            VersionContinuePhase.IDLE,
            VersionContinuePhase.FAILED,
            VersionContinuePhase.CONFLICT -> OutlinedButton(onClick = onContinue) {
                Text("创建草稿")
            }
            VersionContinuePhase.SUBMITTING -> CircularProgressIndicator()
            VersionContinuePhase.SUCCEEDED -> Text("已创建新的草稿 revision")
        }
        // The conflict-specific text is tried first. If versionContinueConflictMessage returns
        // null, recoveryMessage supplies the text, so every failure shows some message.
        state.failure?.let { failure ->
            Text(
                text = versionContinueConflictMessage(failure)
                    ?: failure.recoveryMessage(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
