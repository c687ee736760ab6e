package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState

internal class SubmitCutExport(
    private val cutRevisionHolder: CutRevisionStateHolder,
    private val playbackMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // A null result means the export was not submitted.
        cutRevisionHolder.submitExport() ?: return
        // Set only after a non-null result, so a skipped submit leaves the message unchanged.
        playbackMessage.value = "剪辑导出已提交，原版本仍保留"
    }
}
