package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import me.quanebex.colorprism2.feature.settings.components.CardGroup

// Shared composable lambdas used by the settings page.
object ComposableSingletonsSettingPage {
  internal val `lambda$-1687922792`: @Composable () -> Unit = { Text("设置") }

  /**
   * Unlike the row icons, this one has a content description, since no text next to it names the
   * action.
   */
  internal val `lambda$-1611679688`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "Back"
    )
  }

  internal val `lambda$1261065070`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Cloud, contentDescription = null) }

  internal val `lambda$-486179598`: @Composable () -> Unit = { Text("创作模型配置") }

  internal val `lambda$-1323229745`: @Composable () -> Unit = { Text("导演 / 聊天与视频模型，仅对本设备生效") }

  internal val `lambda$564223383`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Cloud, contentDescription = null) }

  internal val `lambda$794310171`: @Composable () -> Unit = { Text("AI 提供商") }

  internal val `lambda$374575477`: @Composable LazyItemScope.() -> Unit = {
    CardGroup("数据") {
      // Called with the CardGroup content's receiver, which must be a ColumnScope for this call to
      // compile.
      `lambda$-1061913017`()
    }
  }

  /**
   * The transparent container keeps the row from painting its own fill over the group's
   * background. No click handler is passed, so the row only shows text and icon.
   */
  internal val `lambda$-1061913017`: @Composable ColumnScope.() -> Unit = {
    ListItem(
      headlineContent = `lambda$1870894505`,
      supportingContent = `lambda$624587590`,
      leadingContent = `lambda$1640807717`,
      colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
  }

  /**
   * The description is null because the headline beside it already names the row, so screen
   * readers skip the icon.
   */
  internal val `lambda$1640807717`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Archive, contentDescription = null) }

  internal val `lambda$1870894505`: @Composable () -> Unit = { Text("备份与导出") }

  internal val `lambda$624587590`: @Composable () -> Unit = { Text("即将推出 — 备份 DataStore JSON 到文件") }

  internal val `lambda$-626480394`: @Composable LazyItemScope.() -> Unit = {
    CardGroup("外观") {
      `lambda$-2062968888`()
    }
  }

  /**
   * Same layout as the data row: transparent container and no click handler.
   */
  internal val `lambda$-2062968888`: @Composable ColumnScope.() -> Unit = {
    ListItem(
      headlineContent = `lambda$869838634`,
      supportingContent = `lambda$-376468281`,
      leadingContent = `lambda$639751846`,
      colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
  }

  internal val `lambda$639751846`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.ColorLens, contentDescription = null) }

  internal val `lambda$869838634`: @Composable () -> Unit = { Text("主题") }

  internal val `lambda$-376468281`: @Composable () -> Unit = { Text("即将推出 — 跟随系统 / 浅色 / 深色") }

  internal val `lambda$-1627536265`: @Composable LazyItemScope.() -> Unit = {
    CardGroup("关于") {
      `lambda$1230942537`()
    }
  }

  /**
   * Same layout as the data row: transparent container and no click handler.
   */
  internal val `lambda$1230942537`: @Composable ColumnScope.() -> Unit = {
    ListItem(
      headlineContent = `lambda$-131217237`,
      supportingContent = `lambda$-1377524152`,
      leadingContent = `lambda$-361304025`,
      colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
  }

  internal val `lambda$-361304025`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Info, contentDescription = null) }

  internal val `lambda$-131217237`: @Composable () -> Unit = { Text("关于 ColorPrism") }

  internal val `lambda$-1377524152`: @Composable () -> Unit = { Text("v0 — 2026 Hackathon") }
}
