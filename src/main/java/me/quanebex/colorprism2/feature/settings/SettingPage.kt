/*
 * Builds the settings screen in Compose. It reads the provider list from a view model as
 * lifecycle-aware state and draws a scaffold with a back button in the top bar. Below that is a
 * scrolling column whose first entry is a card of two rows. The screen does no navigation itself:
 * each row and the back button only call a lambda the caller passes in, so routing stays with the
 * caller.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Cpu
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Server
import me.quanebex.colorprism2.feature.settings.components.CardGroup
import org.koin.compose.viewmodel.koinViewModel

/**
 * onNavigateToModelProfiles defaults to a no-op, so callers without that route can leave it out
 * and the row then does nothing when tapped. The view model comes from Koin unless one is passed,
 * which lets a caller supply its own instance.
 */
@Composable
fun SettingPage(
    onBack: () -> Unit,
    onNavigateToProviders: () -> Unit,
    onNavigateToModelProfiles: () -> Unit = {},
    vm: SettingViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. Each new list recomposes the screen,
    // and only the provider row's subtitle reads it.
    val providers by vm.providers.collectAsStateWithLifecycle()
    // The content padding from the Scaffold is applied to the LazyColumn so the list starts below
    // the top bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Lucide.ArrowLeft, null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both rows sit inside one lazy item so they share a single card group. Their
            // transparent container colour lets the card's background show through.
            item {
                CardGroup("AI 服务") {
                    ListItem(
                        headlineContent = { Text("模型资料库") },
                        modifier = Modifier.clickable { onNavigateToModelProfiles() },
                        supportingContent = {
                            Text("保存常用模型与服务商组合，可直接切换使用")
                        },
                        leadingContent = { Icon(Lucide.Cpu, null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                    // The subtitle depends only on the list size: an empty list gives the prompt
                    // to add a provider, and a list of 3 gives "已配置 3 个".
                    ListItem(
                        headlineContent = { Text("模型服务提供商") },
                        modifier = Modifier.clickable { onNavigateToProviders() },
                        supportingContent = {
                            Text(
                                if (providers.isEmpty()) "尚未配置 — 点击添加 OpenAI / Anthropic / Google 等"
                                else "已配置 ${providers.size} 个 — 点击管理 / 添加"
                            )
                        },
                        leadingContent = { Icon(Lucide.Server, null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
            item {
                Text(
                    text = "TODO: 模型选择（颜色生成/安全扫描）",
                    modifier = Modifier.padding(24.dp),
                )
            }
            item {
                Text(
                    text = "TODO: Prompt 编辑",
                    modifier = Modifier.padding(24.dp),
                )
            }
            item {
                Text(
                    text = "TODO: 关于 / 版本",
                    modifier = Modifier.padding(24.dp),
                )
            }
        }
    }
}
