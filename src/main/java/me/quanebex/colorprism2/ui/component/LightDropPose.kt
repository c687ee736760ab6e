/*
 * Lists eight poses, each carrying a fixed Chinese display label.
 */
package me.quanebex.colorprism2.ui.component

enum class LightDropPose(val label: String) {
    LISTEN("倾听"),
    THINK("思考"),
    FILM("开拍"),
    WAIT("等待"),
    RETRY("重试"),
    WORRY("担心"),
    DONE("完成"),
    INVITE("邀请继续"),
}
