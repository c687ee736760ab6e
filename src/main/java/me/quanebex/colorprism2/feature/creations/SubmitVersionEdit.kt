package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState

internal class SubmitVersionEdit(
    private val versionEditHolder: VersionEditStateHolder,
    private val playbackMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // A null result means the edit was not submitted.
        versionEditHolder.submit() ?: return
        // Set only after a non-null result, so a skipped submit leaves the message unchanged.
        playbackMessage.value = "剪辑任务已提交，原版本仍保留"
    }
}
