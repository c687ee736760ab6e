/*
 * Decides whether answering a question submits a scene count, waits for later questions, or
 * rejects the input.
 */
package me.quanebex.colorprism2.feature.discover

internal fun creationQuestionSubmission(
    questionIndex: Int,
    contentQuestionCount: Int,
    directorDecides: Boolean,
    countText: String,
): SceneCountSubmission {
    // Only an index at or past contentQuestionCount reaches the count check.
    if (questionIndex < contentQuestionCount) return SceneCountSubmission.AwaitingLastQuestion
    if (directorDecides) return SceneCountSubmission.Ready(targetSceneCount = null)
    // Only digits are accepted after trimming, so " 7 " gives 7 while "+7" and "21" are invalid.
    val targetSceneCount = countText.trim()
        .takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
        ?.toIntOrNull()
        ?.takeIf { it in 1..20 }
    return targetSceneCount?.let(SceneCountSubmission::Ready)
        ?: SceneCountSubmission.Invalid("请输入 1–20 的整数")
}
