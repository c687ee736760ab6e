/*
 * Six planning phases, each with a Chinese label string; PendingAssistantMessage starts at
 * RECEIVED.
 */
package me.quanebex.colorprism2.feature.chat

enum class PlanningPhase(val label: String) {
    RECEIVED("已收到，正在理解你的想法"),
    READING_STORY("正在回看照片与故事线"),
    ADJUSTING_STORYBOARD("正在调整分镜节奏"),
    RETRYING("服务暂时繁忙，正在继续尝试"),
    VALIDATING("正在核对这次修改"),
    WRITING_REPLY("正在整理回复"),
}
