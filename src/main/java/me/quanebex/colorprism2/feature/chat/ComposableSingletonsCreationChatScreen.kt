/*
 * Holds the fixed parts of the creation chat screen's interface as composable lambdas stored once
 * in a single object: titles, field labels, button contents, icons and a few list items. Each
 * value is created when the object is first used, so every read returns the same lambda instance,
 * and a caller that passes one into a slot hands Compose an unchanged argument on each
 * recomposition. The receiver type decides where a value fits. RowScope values match button
 * content slots, LazyItemScope values match lazy list item content, and plain lambdas match title,
 * label, placeholder and icon slots. Text is written inline, and colors and typography are read
 * from MaterialTheme where the lambda is composed. Nothing here holds state, so the values can be
 * used in any order from anywhere in the module.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SmartDisplay
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Static composable content (labels, icons, placeholders) shared by the creation chat screen.
 */
@Suppress("unused")
internal object `ComposableSingletons$CreationChatScreenKt` {
  /**
   * Limited to one line, so a title wider than its slot is cut off and ends in an ellipsis instead
   * of wrapping.
   */
  internal val topBarTitle: @Composable () -> Unit = {
    Text(
      text = "和 ColorPrism 聊聊",
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, so back still points toward the
   * leading edge. The content description is what screen readers announce, because this icon has
   * no text beside it.
   */
  internal val topBarBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "返回"
    )
  }

  internal val viewStoryboardIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ViewAgenda,
      contentDescription = "查看分镜方案"
    )
  }

  internal val creationSettingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Tune,
      contentDescription = "创作设置"
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons such as Button and
   * TextButton, so the value can be passed there directly.
   */
  internal val settingsCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "关闭"
    )
  }

  internal val settingsDialogTitle: @Composable () -> Unit = {
    Text(
      text = "创作设置"
    )
  }

  /**
   * The icon's content description is null because the text beside it already names the action, so
   * accessibility services treat the icon as decorative. The 8dp start padding on the text is the
   * gap between the two inside the row.
   */
  internal val addProjectAssetsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Add,
      contentDescription = null
    )
    Text(
      text = "添加项目素材",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  internal val audioSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
      contentDescription = null
    )
    Text(
      text = "声音设置",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  internal val saveAsTemplateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.BookmarkAdd,
      contentDescription = null
    )
    Text(
      text = "保存当前草稿为模板",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  /**
   * This value and the other cancel contents are separate instances with the same text, so editing
   * one leaves the others unchanged.
   */
  internal val templateSaveCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消"
    )
  }

  /**
   * Plain () -> Unit matches slots such as AlertDialog's title, which take no receiver scope.
   */
  internal val templateSaveDialogTitle: @Composable () -> Unit = {
    Text(
      text = "保存当前草稿为模板"
    )
  }

  internal val templateSavedOkButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "知道了"
    )
  }

  internal val templateSavedDialogTitle: @Composable () -> Unit = {
    Text(
      text = "模板已保存"
    )
  }

  internal val sceneEditCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消"
    )
  }

  internal val sceneTitleLabel: @Composable () -> Unit = {
    Text(
      text = "标题"
    )
  }

  internal val sceneDescriptionLabel: @Composable () -> Unit = {
    Text(
      text = "画面描述"
    )
  }

  internal val sceneNarrationLabel: @Composable () -> Unit = {
    Text(
      text = "旁白"
    )
  }

  internal val sceneDurationLabel: @Composable () -> Unit = {
    Text(
      text = "时长（毫秒）"
    )
  }

  /**
   * Only shows the bounds as text, 1000 to 60000 milliseconds, and checks no input itself.
   */
  internal val sceneDurationRangeHint: @Composable () -> Unit = {
    Text(
      text = "范围 1000–60000 ms"
    )
  }

  internal val sceneAssetDialogTitle: @Composable () -> Unit = {
    Text(
      text = "选择本镜素材"
    )
  }

  /**
   * The gap here comes from an 8dp square Spacer rather than text padding. In a row its width
   * gives the same 8dp gap, and its 8dp height stays below the icon's, so the row does not grow.
   */
  internal val addAssetsFromAlbumButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Add,
      contentDescription = null
    )
    Spacer(modifier = Modifier.size(8.dp))
    Text(
      text = "从相册添加项目素材"
    )
  }

  internal val keepOriginalChipLabel: @Composable () -> Unit = {
    Text(
      text = "保留原片"
    )
  }

  internal val referenceImageChipLabel: @Composable () -> Unit = {
    Text(
      text = "参考图生成"
    )
  }

  internal val imageToVideoChipLabel: @Composable () -> Unit = {
    Text(
      text = "图生视频"
    )
  }

  /**
   * At 16dp the arrow is smaller than Icon's default 24dp. It uses the same vector as
   * sendMessageIcon, and the two are told apart only by content description.
   */
  internal val moveAssetUpIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ArrowUpward,
      contentDescription = "上移素材",
      modifier = Modifier.size(16.dp)
    )
  }

  internal val moveAssetDownIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ArrowDownward,
      contentDescription = "下移素材",
      modifier = Modifier.size(16.dp)
    )
  }

  internal val sceneAssetCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消"
    )
  }

  internal val useWholeClipButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "使用整段"
    )
  }

  internal val rangeStartLabel: @Composable () -> Unit = {
    Text(
      text = "开始 ms"
    )
  }

  internal val rangeEndLabel: @Composable () -> Unit = {
    Text(
      text = "结束 ms"
    )
  }

  internal val viewPlanButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "查看方案"
    )
  }

  /**
   * onSurfaceVariant gives this status line a subdued color taken from whatever theme surrounds
   * the list.
   */
  internal val restoringWorkspaceItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "正在恢复故事现场…",
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  internal val emptyConversationHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "说说你想保留什么，或展开分镜引用某一镜。",
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  internal val rejectProposalButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "拒绝"
    )
  }

  internal val acceptProposalButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "接受"
    )
  }

  internal val recoverButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "恢复"
    )
  }

  /**
   * Uses an 18dp icon and a 6dp gap, tighter than the 24dp default and the 8dp gap in the other
   * icon-and-text buttons.
   */
  internal val viewRecoveryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Refresh,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(
      text = "查看恢复",
      modifier = Modifier.padding(start = 6.dp)
    )
  }

  internal val clearReferenceIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "取消引用",
      modifier = Modifier.size(16.dp)
    )
  }

  internal val allowOverrideEditsLabel: @Composable () -> Unit = {
    Text(
      text = "允许修改此分镜的手动编辑"
    )
  }

  /**
   * Uses the same Close vector as clearReferenceIcon but at 14dp instead of 16dp, so the two
   * differ in size and spoken description.
   */
  internal val removeComposerImageIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "移除图片",
      modifier = Modifier.size(14.dp)
    )
  }

  internal val composerPlaceholder: @Composable () -> Unit = {
    Text(
      text = "说说你的想法……"
    )
  }

  internal val addImageIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Image,
      contentDescription = "添加图片"
    )
  }

  /**
   * Same layout pattern as addAssetsFromAlbumButtonContent, with an 18dp icon and a 6dp Spacer in
   * place of 24dp and 8dp.
   */
  internal val playVersionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.SmartDisplay,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.size(6.dp))
    Text(
      text = "播放成片"
    )
  }

  internal val sendMessageIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ArrowUpward,
      contentDescription = "发送消息"
    )
  }

  internal val composerAssetsDialogTitle: @Composable () -> Unit = {
    Text(
      text = "添加故事图片"
    )
  }

  internal val composerAssetsDoneButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "完成"
    )
  }

  internal val composerAssetsAddFromAlbumButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "从相册添加"
    )
  }

  internal val resyncDraftButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "重新同步"
    )
  }

  internal val backToChatIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "回到对话"
    )
  }

  /**
   * Uses the theme's labelMedium style with the subdued onSurfaceVariant color, so the header
   * reads as a caption rather than a title.
   */
  internal val studioHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "COLORPRISM / STUDIO",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelMedium
    )
  }

  /**
   * fillMaxWidth lets the dividers span the whole item. spacedBy(8.dp) puts 8dp between every pair
   * of adjacent children, and the spacers count as children.
   */
  internal val jobsHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // With the column's 8dp spacing on each side, this 4dp spacer puts 8 + 4 + 8 = 20dp
        // between the top divider and the first label.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
          text = "JOB STATUS · LIVE",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.labelMedium
        )
        // SemiBold titleMedium makes this the block's headline between the two smaller
        // onSurfaceVariant lines.
        Text(
          text = "任务会保留在当前项目",
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium
        )
        Text(
          text = "离开后可从“我的创作”继续，应用会从服务端恢复真实任务状态。",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium
        )
        // Mirrors the top spacer, leaving the same 20dp between the last text and the closing
        // divider.
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
      }
  }

  /**
   * No progress value is passed, so the indicator is indeterminate and animates continuously. UI
   * tests can find it by the tag "generation_progress", so renaming the tag breaks any lookup that
   * uses that string.
   */
  internal val generationProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(
      modifier = Modifier
          .fillMaxWidth()
          .testTag("generation_progress")
    )
  }

  /**
   * Holds only the label; what stopping does is decided by the button that receives this content.
   */
  internal val stopProductionButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "停止本次制作"
    )
  }

  internal val backToChatButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "回到对话"
    )
  }

  internal val generationConfirmDialogTitle: @Composable () -> Unit = {
    Text(
      text = "确认本次生成范围"
    )
  }

  /**
   * The confirm and review-again contents are separate values, so a dialog can place each in its
   * own button slot.
   */
  internal val confirmGenerationButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "确认生成"
    )
  }

  internal val reviewAgainButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "再检查一下"
    )
  }
}
