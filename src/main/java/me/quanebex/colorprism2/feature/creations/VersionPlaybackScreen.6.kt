package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.VersionCritique
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidenceCategory

@Composable
private fun CritiqueProgress(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // No progress value is given, so the bar runs indeterminately.
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(
            "可以先继续播放、编辑或保存作品。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * This emits sibling composables with no layout of its own, so the caller's container decides how
 * they stack.
 */
@Composable
private fun CritiqueFailure(message: String, actionLabel: String?, onRetry: (() -> Unit)?) {
    Text(
        "点评没有完成，不影响播放、继续编辑、保存和分享。",
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        message,
        modifier = Modifier.testTag("version_critique_error"),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
    // The retry button appears only when both a label and a callback are given; if either is null,
    // only the messages show.
    if (actionLabel != null && onRetry != null) {
        OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
            // The label text beside the icon already names the action.
            Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(actionLabel, Modifier.padding(start = 8.dp))
        }
    }
}

@Composable
private fun CritiqueResult(critique: VersionCritique) {
    // Evidence is split into sound/timing, frame and technical groups for the card body.
    val audioEvidence = critique.evidence.filter {
        // Audio and temporal evidence share one group. A category other than these four falls into
        // none of the three lists, and each list keeps the original evidence order and may be
        // empty.
        it.category == VersionCritiqueEvidenceCategory.AUDIO ||
            it.category == VersionCritiqueEvidenceCategory.TEMPORAL
    }
    val frameEvidence = critique.evidence.filter { it.category == VersionCritiqueEvidenceCategory.VISUAL_FRAME }
    val technicalEvidence = critique.evidence.filter { it.category == VersionCritiqueEvidenceCategory.TECHNICAL }
    // These colors are fixed rather than taken from the theme, so the card looks the same in light
    // and dark themes.
    val containerColor = Color(0xFFEAE5F0)
    val accentColor = Color(0xFF30332F)
    val labelColor = Color(0xFF666A63)
    val valueColor = Color(0xFFD0DCAD)
    val shape = RoundedCornerShape(8.dp)
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("version_critique_result_card"),
        shape = shape,
        color = containerColor,
        contentColor = accentColor,
        shadowElevation = 5.dp,
        border = BorderStroke(2.dp, accentColor),
    ) {
        critiqueResultBody(labelColor, accentColor, valueColor, critique, audioEvidence, frameEvidence, technicalEvidence)
    }
}
