/*
 * Turns a SceneCandidateUiState into panel display data. It reuses whatever candidate collection
 * the state carries, keeps only CLIP candidates and picks one status line by priority. Takes are
 * labelled by their position, and redo is enabled only when nothing is loading and no redo job is
 * pending.
 */
@file:JvmName("SceneCandidatePanelPresentationKt")

package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.SceneCandidateKind

internal fun sceneCandidatePanelPresentation(state: SceneCandidateUiState): SceneCandidatePanelPresentation {
    val ready = state as? SceneCandidateUiState.Ready
    // Loading and Failed fall back to their cached collection, so takes stay visible during a
    // refresh or after a failure; Idle gives an empty list.
    val collection = ready?.collection ?: (state as? SceneCandidateUiState.Loading)?.cached
        ?: (state as? SceneCandidateUiState.Failed)?.cached
    val loading = state is SceneCandidateUiState.Loading
    val takes = collection?.candidates.orEmpty()
        .filter { it.kind == SceneCandidateKind.CLIP }
    // The first matching branch wins: a Failed state outranks a redo failure, which outranks a
    // first load with no cache.
    val status = when {
        state is SceneCandidateUiState.Failed -> "候选刷新失败，已保留本地记录"
        state is SceneCandidateUiState.Ready && state.redoFailure != null ->
            "本镜重做失败 · ${displayCode(state.redoFailure)}"
        loading && collection == null -> "正在恢复候选"
        takes.isEmpty() -> "还没有动态候选"
        else -> "保留 ${takes.size} 个 Take，可随时切换"
    }
    return SceneCandidatePanelPresentation(
        statusText = status,
        takes = takes.mapIndexed { index, take ->
            val label = buildString {
                // Numbering is 1-based over the filtered clips, so two clips read "Take 1" and
                // "Take 2" whatever their ids.
                append("Take ${index + 1}")
                if (take.selected) append(" · 已选")
                if (take.stale) append(" · 已过期")
            }
            // A take can be switched to only if it is not already selected and no load is running.
            CandidateTakePresentation(take.id, label, !take.selected && !loading)
        },
        redoEnabled = !loading && ready?.redoJobId == null,
        failed = state is SceneCandidateUiState.Failed || ready?.redoFailure != null,
        redoSubmitted = ready?.redoJobId != null,
    )
}

/**
 * Rejected and Conflict show their own code; the other cases map to fixed snake_case strings.
 */
private fun displayCode(failure: CreationFailure): String = when (failure) {
    is CreationFailure.Rejected -> failure.code
    is CreationFailure.Conflict -> failure.code
    is CreationFailure.Unknown -> "unknown"
    CreationFailure.Offline -> "offline"
    CreationFailure.AuthenticationRequired -> "authentication_required"
    CreationFailure.IdentityRevoked -> "identity_revoked"
}
