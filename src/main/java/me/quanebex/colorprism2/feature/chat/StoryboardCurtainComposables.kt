/*
 * Holds the fixed icon and text slot contents for the storyboard curtain screens, each stored as a
 * composable lambda property of one object. Every lambda is created once when the object
 * initializes, and the same instance is passed wherever that icon or label is used. Properties
 * with a RowScope receiver have the shape of Material3 button content slots, and the plain ones
 * fit icon, title or text slots.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object StoryboardCurtainComposables {
    val undoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Undo,
            contentDescription = "撤销本次分镜修改",
        )
    }

    val discardDraftIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "收回分镜草稿",
        )
    }
    /**
     * The RowScope receiver lets this lambda be passed straight as a button's content parameter,
     * which has exactly this type.
     */
    val selectAllText: @Composable RowScope.() -> Unit = { Text("全选") }
    val deleteSelectedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "删除所选分镜",
        )
    }
    val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }
    /**
     * With a null contentDescription, accessibility services skip the icon, so the enclosing
     * control's label is what gets announced.
     */
    val addIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Add, null) }
    val batchSelectText: @Composable RowScope.() -> Unit = { Text("批量选择") }
    /**
     * This text only informs the user; nothing in this object enforces the rule that at least one
     * shot is kept.
     */
    val newRevisionHint: @Composable () -> Unit = {
        Text(
            "这会生成一个新的草稿 Revision，当前故事仍会至少保留一个分镜。",
        )
    }
    val deleteText: @Composable RowScope.() -> Unit = { Text("删除") }
    /**
     * Its content is the same as cancelText, but it is a separate lambda instance, so the two are
     * not equal by reference.
     */
    val cancelTextSecond: @Composable RowScope.() -> Unit = { Text("取消") }
    /**
     * Renders nothing, for slots that need a composable but should show no content.
     */
    val emptyComposable: @Composable () -> Unit = {}
    val editIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Edit, null) }
    val arrowUpIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowUpward, null) }
    val arrowDownIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowDownward, null) }
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Outlined.DeleteOutline, null) }
    /**
     * The tint is read from MaterialTheme when the lambda composes, not when the object
     * initializes, so it follows whichever theme is current.
     */
    val addIconPadded: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = "编辑本镜素材",
                modifier = Modifier.padding(19.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    val delegateToAssistantText: @Composable RowScope.() -> Unit = { Text("交给助手修改") }
    val redoOnlyText: @Composable RowScope.() -> Unit = { Text("仅重做本镜") }
    val generatePreviewText: @Composable RowScope.() -> Unit = { Text("生成预览") }
    val authorizeAndPreviewText: @Composable RowScope.() -> Unit = { Text("授权并生成预览") }
    val regenerateText: @Composable RowScope.() -> Unit = { Text("重新生成") }
    val regenerateTextSecond: @Composable RowScope.() -> Unit = { Text("重新生成") }
    val authorizePreviewQuestionText: @Composable () -> Unit = {
        Text("授权生成效果预览？")
    }
    /**
     * This text only describes what gets sent; the sending itself happens outside this object.
     */
    val sendMainFrameHint: @Composable () -> Unit =
        {
            Text(
                "这会将该镜的主画面发送给外部图像预览服务。辅助画面不会发送。",
            )
        }
    val authorizeAndGenerateText: @Composable RowScope.() -> Unit = { Text("授权并生成") }
    /**
     * This is a third independent instance with the same cancel label as cancelText and
     * cancelTextSecond.
     */
    val cancelTextThird: @Composable RowScope.() -> Unit = { Text("取消") }
}
