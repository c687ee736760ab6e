/*
 * Builds the two quick-reply suggestions for the chat. With no draft or no scenes it returns two
 * fixed story-level prompts. Otherwise it picks one scene to focus on, rotating through the scenes
 * as the user sends more non-blank messages. It then names that scene by ordinal and title, adding
 * the story direction when the draft has one.
 */
@file:JvmName("ChatQuickSuggestionsKt")

package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene

internal fun chatQuickSuggestions(
    draft: DraftRevision?,
    recentUserMessages: List<String>,
): List<ChatQuickSuggestion> {
    // Sorting by position makes the rotation follow storyboard order.
    val scenes = draft?.scenes.orEmpty().sortedBy { scene -> scene.position }
    if (scenes.isEmpty()) {
        return listOf(
            ChatQuickSuggestion(
                label = "梳理故事方向",
                message = "先帮我梳理这个故事最值得保留的情绪和主线",
            ),
            ChatQuickSuggestion(
                label = "确定整体节奏",
                message = "根据现有素材，给我一个自然连贯的节奏建议",
            ),
        )
    }
    val index = recentUserMessages.count { message -> message.isNotBlank() }
    // Three scenes and four non-blank messages give 4 % 3 = 1, which selects the second scene.
    val focusedScene = scenes[index % scenes.size]
    val order = focusedScene.position.sceneOrdinal()
    // A blank title falls back to a generic placeholder.
    val title = focusedScene.title.trim().ifEmpty { "当前画面" }
    val storyDirection = draft?.storyDirection.orEmpty().trim()
    val continuityRequest = if (storyDirection.isEmpty()) {
        "让${order}「$title」的情绪和前后画面衔接得更自然"
    } else {
        "让${order}「$title」更贴近故事方向：$storyDirection"
    }
    return listOf(
        ChatQuickSuggestion(
            label = "调整$order",
            message = "调整${order}「$title」的节奏和画面表达",
        ),
        ChatQuickSuggestion(
            label = "衔接这段故事",
            message = continuityRequest,
        ),
    )
}

private fun Int.sceneOrdinal(): String {
    // Positions are treated as zero-based, and negatives are clamped to 0. Position 0 becomes
    // "第一镜", while position 11 falls outside the table and becomes "第12镜".
    val number = coerceAtLeast(0) + 1
    val chinese = when (number) {
        1 -> "一"
        2 -> "二"
        3 -> "三"
        4 -> "四"
        5 -> "五"
        6 -> "六"
        7 -> "七"
        8 -> "八"
        9 -> "九"
        10 -> "十"
        else -> number.toString()
    }
    return "第${chinese}镜"
}
