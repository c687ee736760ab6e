package me.quanebex.colorprism2.feature.creations

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidence

@Composable
private fun CritiqueEvidenceSection(title: String, evidence: List<VersionCritiqueEvidence>, emptyText: String, foreground: Color, secondary: Color) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        HorizontalDivider(color = foreground.copy(alpha = 0.18f)); Text(title, color = foreground, style = MaterialTheme.typography.titleSmall)
        if (evidence.isEmpty()) Text(emptyText, color = secondary, style = MaterialTheme.typography.bodySmall)
        else evidence.forEach { item -> Text(item.timeLabel(), color = foreground, style = MaterialTheme.typography.labelMedium); Text(item.summary, color = secondary, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun ExportStatus(state: VersionExportUiState) {
    val message = when (state.phase) {
        VersionExportPhase.IDLE -> null
        VersionExportPhase.SAVING -> "正在保存当前版本"
        // Cancelling the picker keeps the NEEDS_DESTINATION phase and only changes the wording.
        VersionExportPhase.NEEDS_DESTINATION -> if (state.destinationSelectionCanceled) "尚未选择保存位置，可以重新选择" else "请选择保存位置"
        // A SAVED state without a receipt still shows a generic completion message.
        VersionExportPhase.SAVED -> state.receipt?.confirmationText ?: "保存完成"
        VersionExportPhase.FAILED -> state.failureCode.toExportFailureMessage(state.retryable)
    }
    // IDLE maps to null, so no status text is drawn until an export starts.
    message ?: return
    Text(message, modifier = Modifier.testTag("version_export_status"), color = if (state.phase == VersionExportPhase.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/**
 * API levels up to and including Build.VERSION_CODES.P label the save action as going to a chosen
 * location; newer levels label it as the system gallery.
 */
private fun exportButtonLabel(phase: VersionExportPhase, apiLevel: Int): String = when (phase) {
    VersionExportPhase.NEEDS_DESTINATION -> "选择保存位置"
    VersionExportPhase.SAVED -> "已保存"
    else -> if (apiLevel <= Build.VERSION_CODES.P) "保存到所选位置" else "保存到系统相册"
}

/**
 * No failure means no message; unrecognised Rejected codes fall back to a generic message.
 */
private fun CreationFailure?.toPlaybackMessage(): String? = when (this) {
    null -> null; CreationFailure.Offline -> "网络暂时不可用，已保留播放位置"
    CreationFailure.AuthenticationRequired, CreationFailure.IdentityRevoked -> "登录状态已失效，请重新进入后播放"
    is CreationFailure.Conflict -> "版本状态已变化，请返回后重新打开"
    is CreationFailure.Rejected -> when (code) {
        "playback_access_expired" -> "播放地址已失效，请手动重试"; "playback_artifact_changed" -> "作品文件已变化，请返回后刷新版本"
        "playback_range_unsupported" -> "当前作品暂不支持可靠定位播放"; else -> "当前版本暂时无法播放"
    }
    is CreationFailure.Unknown -> "播放服务暂时无法确认结果"
}

/**
 * Only codes not listed here, including a null code, consult retryable to choose between a retry
 * hint and a final refusal.
 */
private fun String?.toExportFailureMessage(retryable: Boolean): String = when (this) {
    "export_destination_mismatch" -> "当前系统的保存位置不匹配"
    "export_artifact_unsupported" -> "当前作品格式暂不支持保存"
    "export_artifact_changed" -> "作品文件已变化，请返回后刷新版本"
    "export_recovery_failed" -> "保存状态恢复失败，请稍后重试"
    else -> if (retryable) "保存未完成，可以重试" else "当前版本无法保存"
}
