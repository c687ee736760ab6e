package me.quanebex.colorprism2.feature.messages

//消息跳转状态
enum class MessageTargetOpenResult {
    //成功跳转
    OPENED,
    //跳转不可用
    UNAVAILABLE,
}
