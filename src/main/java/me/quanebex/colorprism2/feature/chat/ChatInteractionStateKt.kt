/*
 * Tracks tool activity on a pending reply. withActivity upserts an activity by id, switches the
 * phase to ADJUSTING_STORYBOARD and keeps only the newest four entries. Each entry's label comes
 * from a fixed table keyed by activity code.
 */
@file:JvmName("ChatInteractionStateKt")

package me.quanebex.colorprism2.feature.chat

private const val MAX_VISIBLE_AGENT_ACTIVITIES = 4

internal fun PendingAssistantMessage.withActivity(
    id: String,
    code: String,
    outcome: AgentActivityOutcome,
    sequence: Long,
): PendingAssistantMessage {
    val activity = AgentActivity(
        id = id,
        code = code,
        label = code.toAgentActivityLabel(),
        outcome = outcome,
    )
    // Removing the same id before appending moves an updated entry to the end. For example,
    // [a,b,c,d] plus e gives [b,c,d,e], while updating b gives [a,c,d,b].
    return copy(
        phase = PlanningPhase.ADJUSTING_STORYBOARD,
        lastSequence = sequence,
        activities = (activities.filterNot { it.id == id } + activity).takeLast(
            MAX_VISIBLE_AGENT_ACTIVITIES,
        ),
    )
}

/**
 * Any unknown code gets the generic fallback label.
 */
private fun String.toAgentActivityLabel(): String = when (this) {
    "searching_assets" -> "正在查找符合故事氛围的素材"
    "inspecting_assets" -> "正在查看候选照片"
    "preparing_proposal" -> "正在准备新的故事方向"
    "validating_changes" -> "正在检查这次分镜修改"
    "waiting_for_asset_selection" -> "正在准备照片选择"
    else -> "正在处理创作请求"
}
