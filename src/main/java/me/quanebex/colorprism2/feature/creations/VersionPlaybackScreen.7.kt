package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.quanebex.colorprism2.creation.api.VersionCritique
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidence

@Composable
private fun CritiqueResult(
    background: Color,
    surfaceAlt1: Color,
    warm: Color,
    critique: VersionCritique,
    artifacts: List<VersionCritiqueEvidence>,
    sources: List<VersionCritiqueEvidence>,
    recommendedModels: List<VersionCritiqueEvidence>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("", color = warm, style = MaterialTheme.typography.labelMedium)
        Text(
            text = "这段记忆，\n有了自己的色彩。",
            color = background,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontSize = 28.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 40.sp,
            ),
        )
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = surfaceAlt1,
            border = BorderStroke(1.dp, background),
        ) {
            Text(
                text = "",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                color = background,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            text = critique.feedback.toCritiqueHighlight(),
            color = background,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 32.sp,
            ),
        )
        CritiqueTextSection(
            title = "",
            text = critique.feedback.orEmpty(),
            foreground = background,
            secondary = warm,
            modifier = Modifier.testTag("version_critique_feedback"),
        )
        CritiqueEvidenceSection(
            "",
            artifacts,
            "气质描述已包含在完整点评中。",
            background,
            warm,
        )
        CritiqueEvidenceSection(
            "",
            sources,
            "这次点评没有单独标记画面片段。",
            background,
            warm,
        )
        if (recommendedModels.isNotEmpty()) {
            CritiqueEvidenceSection(
                "",
                recommendedModels,
                "",
                background,
                warm,
            )
        }
    }
}

@Composable
private fun CritiqueTextSection(
    title: String,
    text: String,
    foreground: Color,
    secondary: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(color = foreground.copy(alpha = 0.18f))
        Text(title, color = foreground, style = MaterialTheme.typography.titleSmall)
        Text(text, color = secondary, style = MaterialTheme.typography.bodyMedium)
    }
}

// Takes the first non-blank segment of the feedback, capped at 50 characters.
private fun String?.toCritiqueHighlight(): String {
    val text = this.orEmpty().trim()
    if (text.isEmpty()) return "这部作品已经完成，等待你继续赋予它新的方向。"
    val firstSentence = text
        .split(*charArrayOf())
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
        .trim()
    return if (firstSentence.length <= 50) {
        "一句话点评：$firstSentence"
    } else {
        "一句话点评：${firstSentence.take(50)}……"
    }
}
