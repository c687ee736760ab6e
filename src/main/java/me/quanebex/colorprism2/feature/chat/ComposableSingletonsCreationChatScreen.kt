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
   * Each value is created once, when this object is first used, and the same instance is returned
   * on every recomposition. None of these lambdas reads state or parameters, so their text and
   * icons can never change. Content that depends on screen data cannot be moved into this object.
   */
  internal val `lambda$-1117478128`: @Composable () -> Unit = {
    Text(
      text = "和 ColorPrism 聊聊",
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }

  internal val `lambda$-535497104`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "返回"
    )
  }

  internal val `lambda$-178921885`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ViewAgenda,
      contentDescription = "查看分镜方案"
    )
  }

  internal val `lambda$1918306714`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Tune,
      contentDescription = "创作设置"
    )
  }

  internal val `lambda$345098688`: @Composable RowScope.() -> Unit = {
    Text(
      text = "关闭"
    )
  }

  internal val `lambda$1628921625`: @Composable () -> Unit = {
    Text(
      text = "创作设置"
    )
  }

  /**
   * The icon has no content description because the Text beside it already names the action.
   * Adding one would make screen readers announce it twice. The RowScope receiver means this runs
   * inside a Row, where the 8 dp start padding sets the gap after the icon.
   */
  internal val `lambda$-973559472`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Add,
      contentDescription = null
    )
    Text(
      text = "添加项目素材",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  internal val `lambda$-765017031`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
      contentDescription = null
    )
    Text(
      text = "声音设置",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  internal val `lambda$-252938920`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.BookmarkAdd,
      contentDescription = null
    )
    Text(
      text = "保存当前草稿为模板",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  internal val `lambda$911124598`: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消"
    )
  }

  internal val `lambda$-2001054511`: @Composable () -> Unit = {
    Text(
      text = "保存当前草稿为模板"
    )
  }

  internal val `lambda$910097830`: @Composable RowScope.() -> Unit = {
    Text(
      text = "知道了"
    )
  }

  internal val `lambda$1033104658`: @Composable () -> Unit = {
    Text(
      text = "模板已保存"
    )
  }

  internal val `lambda$-940292419`: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消"
    )
  }

  internal val `lambda$-1948220953`: @Composable () -> Unit = {
    Text(
      text = "标题"
    )
  }

  internal val `lambda$-1997020528`: @Composable () -> Unit = {
    Text(
      text = "画面描述"
    )
  }

  internal val `lambda$-2133047825`: @Composable () -> Unit = {
    Text(
      text = "旁白"
    )
  }

  internal val `lambda$2025892174`: @Composable () -> Unit = {
    Text(
      text = "时长（毫秒）"
    )
  }

  /**
   * This label states the 1000–60000 ms range but does not enforce it. Any range check has to
   * happen where the duration is entered or saved.
   */
  internal val `lambda$-1228873183`: @Composable () -> Unit = {
    Text(
      text = "范围 1000–60000 ms"
    )
  }

  internal val `lambda$1456286218`: @Composable () -> Unit = {
    Text(
      text = "选择本镜素材"
    )
  }

  internal val `lambda$-1186829695`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Add,
      contentDescription = null
    )
    Spacer(modifier = Modifier.size(8.dp))
    Text(
      text = "从相册添加项目素材"
    )
  }

  internal val `lambda$666138505`: @Composable () -> Unit = {
    Text(
      text = "保留原片"
    )
  }

  internal val `lambda$-1924427712`: @Composable () -> Unit = {
    Text(
      text = "参考图生成"
    )
  }

  internal val `lambda$-7052287`: @Composable () -> Unit = {
    Text(
      text = "图生视频"
    )
  }

  internal val `lambda$736931597`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ArrowUpward,
      contentDescription = "上移素材",
      modifier = Modifier.size(16.dp)
    )
  }

  internal val `lambda$-1848430154`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ArrowDownward,
      contentDescription = "下移素材",
      modifier = Modifier.size(16.dp)
    )
  }

  internal val `lambda$988837295`: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消"
    )
  }

  internal val `lambda$1636482113`: @Composable RowScope.() -> Unit = {
    Text(
      text = "使用整段"
    )
  }

  internal val `lambda$1313446893`: @Composable () -> Unit = {
    Text(
      text = "开始 ms"
    )
  }

  internal val `lambda$542513622`: @Composable () -> Unit = {
    Text(
      text = "结束 ms"
    )
  }

  internal val `lambda$-73912148`: @Composable RowScope.() -> Unit = {
    Text(
      text = "查看方案"
    )
  }

  /**
   * LazyItemScope means this is the body of a list item. The onSurfaceVariant color marks it as
   * status text rather than message content.
   */
  internal val `lambda$-307752519`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "正在恢复故事现场…",
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  internal val `lambda$520305890`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "说说你想保留什么，或展开分镜引用某一镜。",
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  internal val `lambda$-629471987`: @Composable RowScope.() -> Unit = {
    Text(
      text = "拒绝"
    )
  }

  internal val `lambda$573904122`: @Composable RowScope.() -> Unit = {
    Text(
      text = "接受"
    )
  }

  internal val `lambda$612601147`: @Composable RowScope.() -> Unit = {
    Text(
      text = "恢复"
    )
  }

  internal val `lambda$-1844735210`: @Composable RowScope.() -> Unit = {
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

  internal val `lambda$-535361929`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "取消引用",
      modifier = Modifier.size(16.dp)
    )
  }

  internal val `lambda$853393392`: @Composable () -> Unit = {
    Text(
      text = "允许修改此分镜的手动编辑"
    )
  }

  internal val `lambda$-1371266856`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "移除图片",
      modifier = Modifier.size(14.dp)
    )
  }

  internal val `lambda$-363633534`: @Composable () -> Unit = {
    Text(
      text = "说说你的想法……"
    )
  }

  internal val `lambda$1936940619`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Image,
      contentDescription = "添加图片"
    )
  }

  internal val `lambda$-1865650082`: @Composable RowScope.() -> Unit = {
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

  /**
   * This is an icon with no text beside it, so its content description is the only label a screen
   * reader gets.
   */
  internal val `lambda$-1957984463`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ArrowUpward,
      contentDescription = "发送消息"
    )
  }

  internal val `lambda$1560092255`: @Composable () -> Unit = {
    Text(
      text = "添加故事图片"
    )
  }

  internal val `lambda$-1295391528`: @Composable RowScope.() -> Unit = {
    Text(
      text = "完成"
    )
  }

  internal val `lambda$-431621414`: @Composable RowScope.() -> Unit = {
    Text(
      text = "从相册添加"
    )
  }

  internal val `lambda$-1432553300`: @Composable RowScope.() -> Unit = {
    Text(
      text = "重新同步"
    )
  }

  internal val `lambda$-484573266`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "回到对话"
    )
  }

  internal val `lambda$1528521211`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "COLORPRISM / STUDIO",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelMedium
    )
  }

  /**
   * The Column's 8 dp spacing applies around each Spacer too, so the 4 dp Spacer makes a 20 dp gap
   * (8 + 4 + 8) between each divider and the nearest text, against 8 dp between the texts.
   */
  internal val `lambda$971353634`: @Composable LazyItemScope.() -> Unit = {
    Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
          text = "JOB STATUS · LIVE",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.labelMedium
        )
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
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
      }
  }

  /**
   * Tests can find this bar by the "generation_progress" tag, so renaming the tag breaks those
   * lookups. No progress value is passed, so the bar shows indeterminate activity rather than a
   * fraction.
   */
  internal val `lambda$-1081011008`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(
      modifier = Modifier
          .fillMaxWidth()
          .testTag("generation_progress")
    )
  }

  internal val `lambda$-1340428947`: @Composable RowScope.() -> Unit = {
    Text(
      text = "停止本次制作"
    )
  }

  internal val `lambda$-1741586069`: @Composable RowScope.() -> Unit = {
    Text(
      text = "回到对话"
    )
  }

  internal val `lambda$-49814400`: @Composable () -> Unit = {
    Text(
      text = "确认本次生成范围"
    )
  }

  internal val `lambda$1846409068`: @Composable RowScope.() -> Unit = {
    Text(
      text = "确认生成"
    )
  }

  internal val `lambda$-80336453`: @Composable RowScope.() -> Unit = {
    Text(
      text = "再检查一下"
    )
  }
}
