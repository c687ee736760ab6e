/*
 * Holds the settings page's fixed UI pieces as composable lambda values in one object, so each is
 * created once and reused. Card items are meant to be emitted as lazy list items; each wraps a
 * titled CardGroup whose column content calls one row lambda, and each row passes its icon,
 * headline and supporting-text lambdas to a ListItem. None of these lambdas take parameters or
 * read state, so what they show never changes.
 */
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
  internal val settingsTopBarTitle: @Composable () -> Unit = { Text("设置") }

  /**
   * Unlike the row icons, this icon carries a content description, because no text is paired with
   * it here to name the action for accessibility.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "Back"
    )
  }

  internal val modelProfilesRowIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Cloud, contentDescription = null) }

  internal val modelProfilesRowHeadline: @Composable () -> Unit = { Text("创作模型配置") }

  internal val modelProfilesRowSupportingText: @Composable () -> Unit = { Text("导演 / 聊天与视频模型，仅对本设备生效") }

  internal val providersRowIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Cloud, contentDescription = null) }

  internal val providersRowHeadline: @Composable () -> Unit = { Text("AI 提供商") }

  /**
   * Using a row declared further down is fine only because the call sits inside the lambda body,
   * which runs at composition after the whole object is initialized; reading a later property
   * directly in an initializer would see null.
   */
  internal val dataCardItem: @Composable LazyItemScope.() -> Unit = {
    CardGroup("数据") {
      backupExportRow()
    }
  }

  /**
   * The ColumnScope receiver means this row can only be called inside column content such as
   * CardGroup's. The transparent container lets the card's background show through instead of
   * ListItem's default surface colour.
   */
  internal val backupExportRow: @Composable ColumnScope.() -> Unit = {
    ListItem(
      headlineContent = backupExportRowHeadline,
      supportingContent = backupExportRowSupportingText,
      leadingContent = backupExportRowIcon,
      colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
  }

  /**
   * Leading icons have no description because the headline text already names the row.
   */
  internal val backupExportRowIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Archive, contentDescription = null) }

  internal val backupExportRowHeadline: @Composable () -> Unit = { Text("备份与导出") }

  internal val backupExportRowSupportingText: @Composable () -> Unit = { Text("即将推出 — 备份 DataStore JSON 到文件") }

  internal val appearanceCardItem: @Composable LazyItemScope.() -> Unit = {
    CardGroup("外观") {
      themeRow()
    }
  }

  /**
   * No click handler is passed to the ListItem, so tapping this row does nothing.
   */
  internal val themeRow: @Composable ColumnScope.() -> Unit = {
    ListItem(
      headlineContent = themeRowHeadline,
      supportingContent = themeRowSupportingText,
      leadingContent = themeRowIcon,
      colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
  }

  internal val themeRowIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.ColorLens, contentDescription = null) }

  internal val themeRowHeadline: @Composable () -> Unit = { Text("主题") }

  internal val themeRowSupportingText: @Composable () -> Unit = { Text("即将推出 — 跟随系统 / 浅色 / 深色") }

  /**
   * Follows the same item, row and row-part pattern as the other cards, so a new section can copy
   * it.
   */
  internal val aboutCardItem: @Composable LazyItemScope.() -> Unit = {
    CardGroup("关于") {
      aboutRow()
    }
  }

  internal val aboutRow: @Composable ColumnScope.() -> Unit = {
    ListItem(
      headlineContent = aboutRowHeadline,
      supportingContent = aboutRowSupportingText,
      leadingContent = aboutRowIcon,
      colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
  }

  internal val aboutRowIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Info, contentDescription = null) }

  internal val aboutRowHeadline: @Composable () -> Unit = { Text("关于 ColorPrism") }

  /**
   * The version label is a literal, not read from build configuration.
   */
  internal val aboutRowSupportingText: @Composable () -> Unit = { Text("v0 — 2026 Hackathon") }
}
