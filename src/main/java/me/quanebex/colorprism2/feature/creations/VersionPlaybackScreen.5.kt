package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.VersionCritique

/**
 * Keeps the surface at 9:16 and sizes from the height constraint first. The clip comes before the
 * background so the black fill takes the rounded corners.
 */
private fun Modifier.versionVideoSurfaceModifier(player: UnifiedCreationPlayer) = aspectRatio(
    ratio = 9f / 16f,
    matchHeightConstraintsFirst = true,
).clip(RoundedCornerShape(8.dp)).background(color = Color.Black).then(
    other = if (player.mediaRenderMode == androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
        Modifier
    } else {
        Modifier.Companion.clickable { player.play() }
    },
)

private enum class AnnotationPanelMode {
    Overview,
    Create,
    Export,
}

/**
 * This when has no else branch, so a new CreationFailure case will not compile until it is mapped
 * here. A null failure gets the same text as Unknown.
 */
private fun toAnnotationFailureMessage(failure: CreationFailure?): String = when (failure) {
    is CreationFailure.ContentBlocked -> "\u5df2\u62d2\u7edd\u4e0d\u5b89\u5168\u5185\u5bb9"
    CreationFailure.NetworkUnavailable -> "\u672c\u5730\u6807\u6ce8\u6539\u52a8\u5df2\u4fdd\u7559\uff0c\u8054\u7f51\u540e\u53ef\u7ee7\u7eed\u5e76\u5237\u65b0"
    CreationFailure.AuthenticationExpired -> "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u4ecd\u53ef\u67e5\u770b\u4e0a\u6b21\u6807\u6ce8\u72b6\u6001"
    CreationFailure.Timeout -> "\u6807\u6ce8\u9605\u8bfb\u5668\u8fde\u63a5\u8d85\u65f6"
    CreationFailure.QuotaExceeded -> "\u6807\u6ce8\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650"
    CreationFailure.InvalidSubmission -> "\u6807\u6ce8\u5185\u5bb9\u4e0d\u7b26\u5408\u4f5c\u54c1\u7248\u672c"
    CreationFailure.RateLimited -> "\u8bf7\u6c42\u9891\u7387\u8fc7\u9ad8\uff0c\u7a0d\u540e\u518d\u8bd5"
    is CreationFailure.ServerRejected -> "\u6807\u6ce8\u670d\u52a1\u5f53\u524d\u4e0d\u53ef\u7528"
    CreationFailure.Unknown, null -> "\u6807\u6ce8\u9605\u8bfb\u5668\u6682\u65f6\u4e0d\u53ef\u7528"
}

/**
 * Unlike CritiqueFailure, this always shows both the retry and clear-checkpoint buttons. It emits
 * its text and row straight into the caller's layout.
 */
@Composable
private fun AnnotationFailure(
    message: String,
    onRetry: () -> Unit,
    onClearCorruptCheckpoint: () -> Unit,
) {
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = onRetry, modifier = Modifier.testTag("annotation_retry")) { Text("\u91cd\u8bd5") }
        TextButton(
            onClick = onClearCorruptCheckpoint,
            modifier = Modifier.testTag("annotation_clear_checkpoint"),
        ) { Text("\u91cd\u7f6e\u672c\u5730\u8fdb\u5ea6") }
    }
}

@Composable
private fun VersionCritiquePanel(
    state: VersionCritiqueUiState,
    onCollapse: () -> Unit,
    onConfirm: () -> Unit,
    onRequestQuote: () -> Unit,
    onRefresh: () -> Unit,
    onRetryStart: () -> Unit,
    onClearCorruptCheckpoint: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("\u4f5c\u54c1\u70b9\u8bc4", style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onCollapse) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
            }
        }
        // COLLAPSED shows only the header row. BLOCKED and FAILED render the same way, because
        // both take their message and action from state.failure and state.retryAction.
        when (state.phase) {
            VersionCritiquePhase.COLLAPSED -> Unit
            VersionCritiquePhase.REQUESTING_QUOTE -> CritiqueProgress("\u6b63\u5728\u68c0\u67e5\u70b9\u8bc4\u6761\u4ef6")
            VersionCritiquePhase.AWAITING_CONSENT -> {
                Text(
                    "\u4e3a\u5206\u6790\u8fd9\u90e8\u4f5c\u54c1\uff0c\u5f53\u524d\u6210\u7247\u4f1a\u53d1\u9001\u7ed9\u5916\u90e8 AI \u670d\u52a1\u3002\u4ec5\u7528\u4e8e\u672c\u6b21\u4f5c\u54c1\u70b9\u8bc4\uff0c\u4e0d\u5305\u542b\u76f8\u518c\u539f\u7d20\u6750\u3002",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth().testTag("version_critique_confirm"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.onSurface,
                        contentColor = MaterialTheme.colorScheme.surface,
                    ),
                ) { Text("\u786e\u8ba4") }
            }
            VersionCritiquePhase.STARTING -> CritiqueProgress("\u6b63\u5728\u521b\u5efa\u70b9\u8bc4\u4efb\u52a1")
            VersionCritiquePhase.PENDING -> CritiqueProgress("\u4f5c\u54c1\u5df2\u63d0\u4ea4\uff0c\u6b63\u5728\u7b49\u5f85\u70b9\u8bc4")
            VersionCritiquePhase.RUNNING -> CritiqueProgress("ColorPrism \u6b63\u5728\u89c2\u770b\u8fd9\u90e8\u4f5c\u54c1")
            // If the phase is SUCCEEDED but critique is null, nothing is shown below the header.
            VersionCritiquePhase.SUCCEEDED -> state.critique?.let { CritiqueResult(it) }
            VersionCritiquePhase.BLOCKED -> CritiqueFailure(
                toCritiqueFailureMessage(state.failure),
                actionLabel(state.retryAction),
                callback(state.retryAction, onRequestQuote, onRefresh, onRetryStart, onClearCorruptCheckpoint),
            )
            VersionCritiquePhase.FAILED -> CritiqueFailure(
                toCritiqueFailureMessage(state.failure),
                actionLabel(state.retryAction),
                callback(state.retryAction, onRequestQuote, onRefresh, onRetryStart, onClearCorruptCheckpoint),
            )
        }
    }
}

@Composable
private fun CritiqueFailure(
    message: String,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    // A null label, which happens only for RetryAction.None, hides the button. The no-op callback
    // for None is then never attached to anything.
    if (actionLabel != null) {
        OutlinedButton(onClick = onAction, modifier = Modifier.testTag("version_critique_retry")) {
            Text(actionLabel)
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun CritiqueProgress(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The stroke width is in pixels, not dp, so the track looks thinner on dense screens.
        CircularWavyProgressIndicator(modifier = Modifier.size(20.dp), trackStroke = Stroke(width = 3f))
        Spacer(Modifier.width(10.dp))
        Text(label)
    }
}

/**
 * The section headers always render, so an empty list leaves a header with no bullets under it.
 * Everything is emitted into the caller's Column.
 */
@Composable
private fun CritiqueResult(critique: VersionCritique) {
    Text("\u753b\u9762\u52a8\u4f5c", fontWeight = FontWeight.Bold)
    critique.visualObservation.forEach { Text("\u2022 $it", style = MaterialTheme.typography.bodySmall) }
    Text("\u8f6c\u573a\u6548\u679c", fontWeight = FontWeight.Bold)
    critique.transitionAssessment.forEach { Text("\u2022 $it", style = MaterialTheme.typography.bodySmall) }
    Text("\u8282\u5966\u6548\u679c", fontWeight = FontWeight.Bold)
    critique.rhythmAssessment.forEach { Text("\u2022 $it", style = MaterialTheme.typography.bodySmall) }
    Text("\u4e0b\u4e00\u7248\u5efa\u8bae", fontWeight = FontWeight.Bold)
    critique.suggestions.forEachIndexed { index, item ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) lets the text take the remaining width so the chip beside it keeps
                // its natural size.
                Text("${index + 1}. ${item.text}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // The chip is disabled and ignores clicks, so it only shows whether a suggestion
                // was applied. The tag index is 1-based to match the displayed number, so the
                // first item is tagged version_critique_applied_1.
                SuggestionControlChip(selected = item.applied, onClick = {}, enabled = false, modifier = Modifier.testTag("version_critique_applied_${index + 1}"), label = { Text(if (item.applied) "\u5df2\u91c7\u7eb3" else "\u672a\u91c7\u7eb3") })
            }
            // A blank or whitespace-only reason adds no line at all.
            if (item.reason.isNotBlank()) Text(item.reason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Picks the retry callback that matches the retry action.
private fun callback(
    action: VersionCritiqueRetryAction,
    requestQuote: () -> Unit,
    refresh: () -> Unit,
    start: () -> Unit,
    clear: () -> Unit,
): () -> Unit = when (action) {
    VersionCritiqueRetryAction.RequestQuote -> requestQuote
    VersionCritiqueRetryAction.Refresh -> refresh
    VersionCritiqueRetryAction.Start -> start
    VersionCritiqueRetryAction.ClearAndRestart -> clear
    // The outer braces are the branch block, and the inner {} is the empty lambda it returns.
    VersionCritiqueRetryAction.None -> { {} }
}

/**
 * Unlike the annotation mapping above, a null failure here shares Timeout's text instead of
 * Unknown's. Adding a new CreationFailure case also requires a branch here.
 */
private fun toCritiqueFailureMessage(failure: CreationFailure?): String = when (failure) {
    is CreationFailure.ContentBlocked -> "\u5df2\u62d2\u7edd\u4e0d\u5b89\u5168\u5185\u5bb9"
    CreationFailure.NetworkUnavailable -> "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u5df2\u4fdd\u7559\u672c\u6b21\u70b9\u8bc4\u8bf7\u6c42"
    CreationFailure.AuthenticationExpired -> "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u518d\u8bd5"
    CreationFailure.QuotaExceeded -> "\u4eca\u65e5\u70b9\u8bc4\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650"
    CreationFailure.RateLimited -> "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41\uff0c\u7a0d\u540e\u518d\u8bd5"
    CreationFailure.InvalidSubmission -> "\u8be5\u4f5c\u54c1\u8d44\u6599\u4e0d\u80fd\u53d1\u8d77\u70b9\u8bc4"
    is CreationFailure.ServerRejected -> "\u70b9\u8bc4\u670d\u52a1\u65f6\u65e0\u6cd5\u5b8c\u6210"
    CreationFailure.Unknown -> "\u70b9\u8bc4\u51fa\u73b0\u672a\u77e5\u9519\u8bef"
    CreationFailure.Timeout, null -> "\u955c\u89d2\u77ad\u7684\u4e86\u5f88\u4e45"
}

private fun actionLabel(action: VersionCritiqueRetryAction): String? = when (action) {
    // RequestQuote and ClearAndRestart share one label, but callback() sends them to different
    // handlers.
    VersionCritiqueRetryAction.RequestQuote, VersionCritiqueRetryAction.ClearAndRestart -> "\u91cd\u8bd5"
    VersionCritiqueRetryAction.Start -> "\u91cd\u65b0\u63d0\u4ea4\u70b9\u8bc4"
    VersionCritiqueRetryAction.Refresh -> "\u67e5\u770b\u6700\u65b0\u72b6\u6001"
    VersionCritiqueRetryAction.None -> null
}
