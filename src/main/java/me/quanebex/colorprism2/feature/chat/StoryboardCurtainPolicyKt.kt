/*
 * Maps a nullable DirectorIntent to a display model, returning null for null input. The summary
 * falls back to narrativePurpose when directorSummary is blank, and a blank spatialIntent becomes
 * null. Each beat becomes a time range text, a localized shot-scale label, a tag list and a
 * one-line detail string. Both the tags and the detail drop blank fields, but the detail prefixes
 * every field with a label while the tags leave the first five raw. The private helpers format
 * milliseconds and map the shot-scale enum to labels.
 */
@file:JvmName("StoryboardCurtainPolicyKt")

package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.DirectorIntent
import me.quanebex.colorprism2.creation.api.DirectorShotScale

fun directorIntentPresentation(intent: DirectorIntent?): DirectorIntentPresentation? {
    if (intent == null) return null
    return DirectorIntentPresentation(
        summary = intent.directorSummary.ifBlank { intent.narrativePurpose },
        spatialContinuity = intent.spatialIntent.takeIf { it.isNotBlank() },
        beats = intent.beats.map { beat ->
            val timeRange = "${beat.startMillis.millisText()}-${beat.endMillis.millisText()} 秒"
            // Blank labelled fields become "" through orEmpty and are then removed by the filter
            // along with blank raw fields.
            val tags = listOf(
                beat.cameraPosition,
                beat.composition,
                beat.cameraMotion,
                beat.subjectAction,
                beat.performance,
                beat.dialogue.takeIf { it.isNotBlank() }?.let { "对白：$it" }.orEmpty(),
                beat.environmentSound.takeIf { it.isNotBlank() }?.let { "环境声：$it" }.orEmpty(),
                beat.actionSound.takeIf { it.isNotBlank() }?.let { "动作声：$it" }.orEmpty(),
                beat.visualEffect.takeIf { it.isNotBlank() }?.let { "视觉效果：$it" }.orEmpty()
            ).filter(String::isNotBlank)
            // listOfNotNull drops blank fields, so a beat with no fields yields an empty detail
            // string.
            val detail = listOfNotNull(
                beat.cameraPosition.takeIf { it.isNotBlank() }?.let { "机位：$it" },
                beat.composition.takeIf { it.isNotBlank() }?.let { "构图：$it" },
                beat.cameraMotion.takeIf { it.isNotBlank() }?.let { "运镜：$it" },
                beat.subjectAction.takeIf { it.isNotBlank() }?.let { "动作：$it" },
                beat.performance.takeIf { it.isNotBlank() }?.let { "表演：$it" },
                beat.dialogue.takeIf { it.isNotBlank() }?.let { "对白：$it" },
                beat.environmentSound.takeIf { it.isNotBlank() }?.let { "环境声：$it" },
                beat.actionSound.takeIf { it.isNotBlank() }?.let { "动作声：$it" },
                beat.visualEffect.takeIf { it.isNotBlank() }?.let { "视觉效果：$it" }
            ).joinToString(" · ")
            DirectorBeatPresentation(timeRange, beat.shotScale.displayName(), tags, detail)
        }
    )
}

/**
 * Example: 1250 gives 1 and 250 / 100 = 2, so "1.2"; the result truncates rather than rounds.
 */
private fun Long.millisText(): String = "${this / 1000}.${(this % 1000) / 100}"

/**
 * The when is exhaustive over the enum, so a new DirectorShotScale constant needs a label here.
 */
private fun DirectorShotScale.displayName(): String = when (this) {
    DirectorShotScale.EXTREME_WIDE -> "大远景"
    DirectorShotScale.WIDE -> "全景"
    DirectorShotScale.MEDIUM_WIDE -> "中全景"
    DirectorShotScale.MEDIUM -> "中景"
    DirectorShotScale.MEDIUM_CLOSE -> "中近景"
    DirectorShotScale.CLOSE -> "特写"
    DirectorShotScale.EXTREME_CLOSE -> "大特写"
    DirectorShotScale.INSERT -> "插入镜头"
    DirectorShotScale.UNKNOWN -> "景别待确认"
}
