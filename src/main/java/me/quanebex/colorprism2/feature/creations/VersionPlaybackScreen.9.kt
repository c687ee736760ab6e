package me.quanebex.colorprism2.feature.creations

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidence

/**
 * Null and Unknown share one message. Rejected codes not listed here fall back to a generic
 * message.
 */
private fun CreationFailure?.toCritiqueFailureMessage(): String = when (this) {
    CreationFailure.AuthenticationRequired,
    CreationFailure.IdentityRevoked -> "当前会话已失效，请重新进入后再试。"
    CreationFailure.Offline -> "网络暂时不可用，成片和其他操作均已保留。"
    is CreationFailure.Conflict -> "版本状态已变化，请刷新后重新发起点评。"
    is CreationFailure.Rejected -> when (code) {
        "critique_media_unavailable" -> "成片暂时无法提供给点评服务。"
        "critique_artifact_changed" -> "作品版本已变化，请重新打开当前版本。"
        "critique_evidence_invalid" -> "点评引用的画面或时间标记无效，未展示这次结果。可以重新发起点评。"
        "critique_feedback_invalid" -> "点评内容未通过校验，未展示这次结果。可以重新发起点评。"
        "critique_result_incomplete" -> "点评证据不完整，没有展示不可靠结果。"
        "critique_provider_result_invalid" -> "点评助手返回的格式不正确，可以重新发起点评。"
        "agent_unavailable" -> "点评助手暂时不可用。"
        "critique_checkpoint_unavailable" -> "点评任务状态暂时无法安全保存，请继续核对同一任务。"
        "critique_checkpoint_corrupt" -> "本地点评恢复记录已损坏。为避免重复创建付费任务，已阻止继续操作。"
        "critique_checkpoint_clear_failed" -> "本地点评恢复记录未能清除，仍已阻止继续操作。请重试清除。"
        else -> "点评服务暂时无法完成这次请求。"
    }
    is CreationFailure.Unknown,
    null -> "点评结果暂时无法确认，请稍后重试。"
}

private fun VersionCritiqueRetryAction.actionLabel(): String? = when (this) {
    VersionCritiqueRetryAction.NONE -> null
    VersionCritiqueRetryAction.REQUEST_QUOTE -> "重新检查点评条件"
    VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT -> "重新发起点评"
    VersionCritiqueRetryAction.REFRESH_EXISTING_JOB -> "刷新当前点评"
    VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION -> "继续核对点评任务"
    VersionCritiqueRetryAction.CLEAR_CORRUPT_CHECKPOINT -> "清除本地记录并重新开始"
}

private fun VersionCritiqueRetryAction.callback(
    onRequestQuote: () -> Unit,
    onRefresh: () -> Unit,
    onRetryStart: () -> Unit,
    onClearCorruptCheckpoint: () -> Unit,
): (() -> Unit)? = when (this) {
    // NONE yields null here, as it does in actionLabel.
    VersionCritiqueRetryAction.NONE -> null
    // Both actions go to the quote request, so a new attempt always starts by re-checking critique
    // conditions.
    VersionCritiqueRetryAction.REQUEST_QUOTE,
    VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT -> onRequestQuote
    VersionCritiqueRetryAction.REFRESH_EXISTING_JOB -> onRefresh
    VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION -> onRetryStart
    VersionCritiqueRetryAction.CLEAR_CORRUPT_CHECKPOINT -> onClearCorruptCheckpoint
}

private fun VersionCritiqueEvidence.timeLabel(): String {
    // frameMillis takes precedence over inMillis when present. Minutes never roll over into hours:
    // 125400 ms gives "2:05", 3725000 ms gives "62:05", and negative values give "0:00".
    val totalSeconds = ((frameMillis ?: inMillis) / 1000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "${minutes}:${seconds.toString().padStart(2, '0')}"
}

private fun Long.toDurationLabel(): String {
    val totalSeconds = (this / 1000L).coerceAtLeast(0L)
    return "%d:%02d".format(totalSeconds / 60L, totalSeconds % 60L)
}

fun displayPlaybackPosition(positionMillis: Long, durationMillis: Long): Long {
    // A zero or negative duration throws IllegalArgumentException. Otherwise the position is
    // clamped: 95000 with a 90000 duration gives 90000, and -200 gives 0.
    require(durationMillis > 0L) { "Playback duration must be positive" }
    return positionMillis.coerceIn(0L, durationMillis)
}

internal fun PlaybackException.isCredentialExpired(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is HttpDataSource.InvalidResponseCodeException) {
            // The first InvalidResponseCodeException in the cause chain decides the result. Only
            // 401 and 403 count as expired credentials, so a 404 returns false without looking
            // further down the chain.
            return current.responseCode == 401 || current.responseCode == 403
        }
        current = current.cause
    }
    return false
}

internal fun PlaybackException.isNetworkFailure(): Boolean {
    return when (errorCode) {
        // IO_UNSPECIFIED also counts as a network failure. Other error codes return false.
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> true
        else -> false
    }
}
