/*
 * Turns a creation notification into a message row, taking the title from its event type and the
 * supporting text from the most specific target id present.
 */
package me.quanebex.colorprism2.feature.messages

import me.quanebex.colorprism2.creation.api.CreationNotification
import me.quanebex.colorprism2.creation.api.CreationNotificationEventType

//消息展示层
fun presentNotification(notification: CreationNotification): MessageRowModel {
    val title = when (notification.eventType) {
        CreationNotificationEventType.JOB_SUCCEEDED -> "作品制作完成"
        CreationNotificationEventType.JOB_FAILED -> "作品制作未完成"
        CreationNotificationEventType.JOB_CANCELED -> "作品制作已取消"
        CreationNotificationEventType.UNKNOWN -> "项目有新动态"
    }

    // Branches are checked in order, so a target with both version and job ids gets the version
    // text.
    val supportingText = when {
        notification.target.versionId != null -> "可以查看本次生成的版本"
        notification.target.jobId != null -> "可以查看对应的制作任务"
        else -> "可以查看对应项目"
    }

    return MessageRowModel(
        notification = notification,
        title = title,
        supportingText = supportingText,
    )
}
