/*
 * Shows a debug screen with three tabs, each of which subscribes to a flow and renders what it
 * receives as a list of cards. DebugScreen keeps the selected tab index in remembered state, and
 * the `when` block composes only the matching tab. Switching away therefore removes that tab from
 * composition, cancels its LaunchedEffect collection and drops its remembered list, and returning
 * starts a fresh collection from empty. LogsTab reads its ring buffer from LocalDebugConfig, while
 * ApiTab and PhotosTab receive AIClient and PhotoLibrary from Koin through default parameters.
 * Every tab shows EmptyState until its list holds at least one item.
 */
package me.quanebex.colorprism2.ui.pages.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.ai.AIClient
import me.quanebex.colorprism2.ai.ProviderStatus
import me.quanebex.colorprism2.common.LogEntry
import me.quanebex.colorprism2.debug.LocalDebugConfig
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.model.PhotoIndex
import org.koin.compose.koinInject

/**
 * Top-level host screen for debug pages (logs, API, photos).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsDebugScreenKt.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsDebugScreenKt.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { innerPadding ->
        val tabs = listOf("Logs", "API", "Photos")
        // Survives recomposition but not the screen leaving composition, so every visit to the
        // screen opens on index 0, the Logs tab.
        var tabIndex by remember { mutableIntStateOf(0) }

        Column(modifier = Modifier.padding(innerPadding)) {
            // RoundedCornerShape(50) means 50 percent corners, giving fully rounded ends. Because
            // padding follows background, the row sits 4dp inside the onSurface track, leaving a
            // band of onSurface around the surface-coloured TabRow.
            val technicalStyle = Modifier
                .fillMaxWidth()
                .background(
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                    shape = RoundedCornerShape(50),
                )
                .padding(4.dp)
            // The divider and indicator are emptied, so the selected tab is marked only by its own
            // background fill and bold text.
            TabRow(
                selectedTabIndex = tabIndex,
                divider = {},
                indicator = {},
                containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                modifier = technicalStyle,
            ) {
                tabs.forEachIndexed { index, title ->
                    val selected = tabIndex == index
                    // The selected tab inverts the colours, with an onSurface fill under
                    // surfaceContainerLow content. Clipping before background keeps that fill
                    // inside the pill shape.
                    Tab(
                        selected = selected,
                        onClick = { tabIndex = index },
                        selectedContentColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLow,
                        unselectedContentColor = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (selected) androidx.compose.material3.MaterialTheme.colorScheme.onSurface
                                else androidx.compose.ui.graphics.Color.Transparent,
                            ),
                        text = { Text(title, fontWeight = if (selected) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal) },
                    )
                }
            }

            // tabIndex is only ever set to an index of `tabs`, so 0..2 cover every case; this
            // branch order must match the order of `tabs`.
            when (tabIndex) {
                0 -> LogsTab()
                1 -> ApiTab()
                2 -> PhotosTab()
            }
        }
    }
}

// ------------------------------------------------------------+
// Logs tab — subscribe to DebugConfig.ringBuffer.flow
// ------------------------------------------------------------+

@Composable
internal fun LogsTab() {
    // The effect is keyed on this value, so if the provided debug config changes, collection
    // restarts while the already gathered entries remain in state.
    val debug = LocalDebugConfig.current
    // Accumulates every entry emitted while this tab stays composed, with no size limit applied
    // here; the list starts empty again each time the tab is re-entered.
    var entries by remember { mutableStateOf(emptyList<LogEntry>()) }
    LaunchedEffect(debug) {
        // Each emission builds a new list rather than mutating, which is what lets the state
        // change trigger recomposition; with n entries already held, every append copies n items.
        debug.ringBuffer.flow.collect { entries = entries + it }
    }

    // An empty list also covers the time before the first emission, so the message can show
    // briefly even when entries are about to arrive.
    if (entries.isEmpty()) {
        EmptyState(
            title = "No log entries yet",
            subtitle = "日志通过 :ai / :photo 模块发出后会在此显示。",
        )
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Reversed so the newest entry appears first: stored [a, b, c] displays as c, b, a. No
        // keys are given, so rows are identified by position.
        items(entries.reversed()) { entry ->
            LogRow(entry)
        }
    }
}

@Composable
internal fun LogRow(entry: LogEntry) {
    // One card per entry: level and tag on a monospace header row, the message beneath.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = androidx.compose.material3.CardDefaults.cardColors(
            containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = entry.level.name,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                    fontFamily = FontFamily.Monospace,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = entry.tag,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.secondary,
                    fontFamily = FontFamily.Monospace,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                text = entry.message,
                fontFamily = FontFamily.Monospace,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ------------------------------------------------------------+
// API tab — provider status from AIClient.capabilityReport()
// ------------------------------------------------------------+

@Composable
internal fun ApiTab(aiClient: AIClient = koinInject()) {
    // Unlike the log list, each emission replaces this list wholesale, so the tab always reflects
    // the latest full report.
    var statuses by remember { mutableStateOf(emptyList<ProviderStatus>()) }
    LaunchedEffect(aiClient) {
        aiClient.capabilityReport().collect { statuses = it }
    }

    // Also shown before capabilityReport first emits, not only when the report is genuinely empty.
    if (statuses.isEmpty()) {
        EmptyState(
            title = "No providers configured",
            subtitle = "Settings → AI Providers (即将上线)",
        )
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Without keys, rows are matched by position when a new report reorders providers.
        items(statuses) { ProviderStatusCard(it) }
    }
}

@Composable
internal fun ProviderStatusCard(status: ProviderStatus) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The second line packs id, enabled flag and model count into one string, for example
            // "id = x · enabled = true · models = 3".
            Text(status.displayName, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
            Text(
                "id = ${status.providerId} · enabled = ${status.enabled} · models = ${status.modelCount}",
                color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
            // Each capability is labelled by its runtime class's simple name, so capabilities of
            // the same class look identical here. Anonymous classes have a null simpleName and
            // show as "?".
            Text(
                text = "Capabilities: " + status.supportedCapabilities.joinToString(", ") { it::class.simpleName ?: "?" },
                fontFamily = FontFamily.Monospace,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ------------------------------------------------------------+
// Photos tab — PhotoLibrary.observeIndex live snapshot
// ------------------------------------------------------------+

@Composable
internal fun PhotosTab(photoLibrary: PhotoLibrary = koinInject()) {
    // Holds the latest snapshot from observeIndex; each emission replaces it rather than
    // appending.
    var index by remember { mutableStateOf(emptyList<PhotoIndex>()) }
    LaunchedEffect(photoLibrary) {
        photoLibrary.observeIndex().collect { index = it }
    }

    // Stays visible until observeIndex emits a non-empty list.
    if (index.isEmpty()) {
        EmptyState(
            title = "Index is empty",
            subtitle = "绑定真实 MediaStore 后此处会显示当前索引快照。",
        )
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(index) { PhotoIndexRow(it) }
    }
}

@Composable
internal fun PhotoIndexRow(index: PhotoIndex) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank name, whether empty or only whitespace, falls back to the id, for example
            // "Photo #42".
            Text(
                text = index.photo.displayName.ifBlank { "Photo #${index.photo.id}" },
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            )
            // Integer division truncates: 1500 bytes shows "1 KB", and anything under 1024 bytes
            // shows "0 KB".
            Text(
                "${index.photo.width}×${index.photo.height} · ${index.photo.sizeBytes / 1024} KB",
                color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
            // Skipping the line for an untagged photo keeps the summary from reading "tags = 0
            // ()".
            if (index.tags.isNotEmpty()) {
                Text(
                    "tags = ${index.tags.size} (${index.tagsByDimensionSummary()})",
                    fontFamily = FontFamily.Monospace,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * groupBy keeps the order in which dimensions first appear, so tags with dimensions A, B, A
 * produce "A×2, B×1". Only tags present are counted; dimensions with no tags are absent.
 */
private fun PhotoIndex.tagsByDimensionSummary(): String {
    return tags
        .groupBy { it.dimension }
        .entries
        .joinToString(", ") { (dim, list) ->
            "${dim.name}×${list.size}"
        }
}

@Composable
private fun EmptyState(title: String, subtitle: String) {
    // fillMaxSize centres the message within the space left below the tab row, with 32dp kept
    // clear at the edges.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
        Text(
            subtitle,
            color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
        )
    }
}
