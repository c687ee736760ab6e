/*
 * Shows the user's projects by combining a repository flow with a manual refresh. The flow feeds
 * presentProjects to build card models, while refresh calls refreshProjects in a coroutine and
 * records whether it is running and whether it failed. creationContentState folds these three
 * facts into one CreationContentState. Any state other than CONTENT shows a status panel with
 * full-width entry actions; CONTENT shows a header row and a two-column grid of cards. The refresh
 * icon also bumps coverRefreshRequest, which reaches every card so covers reload along with the
 * list.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.ui.component.LightDropPose
import me.quanebex.colorprism2.ui.component.PrismPrimaryButton
import me.quanebex.colorprism2.ui.component.PrismStatusPanel
import org.koin.compose.koinInject

/**
 * The "creations" tab: the user's projects as cards with covers. A card with a version opens its
 * playback, a draft opens its chat; the entry actions start from the album or from a template.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreationsScreen(
    onOpenDraft: (ProjectId) -> Unit,
    onOpenVersion: (ProjectId, VersionId) -> Unit,
    onChooseAssets: () -> Unit,
    onUseTemplate: () -> Unit,
    modifier: Modifier = Modifier,
    repository: CreationRepository = koinInject(),
    coverLoader: CreationCoverLoader = koinInject(),
) {
    // Coroutines launched here are cancelled when the screen leaves the composition, which also
    // cuts off a refresh in progress.
    val scope = rememberCoroutineScope()
    // Until the flow first emits, the list is empty, so the first frames see no cards.
    val projects by repository.observeProjects().collectAsStateWithLifecycle(initialValue = emptyList())
    var isRefreshing by remember { mutableStateOf(false) }
    var refreshFailed by remember { mutableStateOf(false) }
    // Bumped by the refresh button so every card loads its cover again.
    var coverRefreshRequest by remember { mutableIntStateOf(0) }
    // Calls made while a refresh is marked running are ignored, so the retry buttons and the
    // initial refresh do not stack requests.
    val refresh: () -> Unit = {
        if (!isRefreshing) {
            scope.launch {
                isRefreshing = true
                // Only a Failure result sets the flag and any other result clears it, so a later
                // successful refresh removes the error panel or the sync-failed note.
                refreshFailed = repository.refreshProjects() is CreationResult.Failure
                isRefreshing = false
            }
        }
    }
    // Keyed on the repository, so the refresh runs once on entry and again only if a different
    // repository is passed in.
    LaunchedEffect(repository) { refresh() }
    // Card models are rebuilt only when the observed list changes, not on every recomposition.
    val cards = remember(projects) { presentProjects(projects) }
    // Any state other than CONTENT replaces the grid with a status panel and the full set of entry
    // actions.
    val contentState = creationContentState(
        hasProjects = cards.isNotEmpty(),
        isRefreshing = isRefreshing,
        refreshFailed = refreshFailed,
    )
    // The refresh icon raises coverRefreshRequest before refreshing, so covers reload even when
    // the project list comes back unchanged; the icon is disabled while a refresh runs.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsCreationsScreen.topBarTitle,
                actions = {
                    IconButton(
                        onClick = {
                            coverRefreshRequest++
                            refresh()
                        },
                        enabled = !isRefreshing,
                        modifier = Modifier.testTag("creations_refresh"),
                        content = ComposableSingletonsCreationsScreen.refreshIcon,
                    )
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            if (contentState != CreationContentState.CONTENT) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The else branch covers EMPTY; CONTENT never reaches here because of the
                    // check above.
                    when (contentState) {
                        CreationContentState.LOADING -> PrismStatusPanel(
                            pose = LightDropPose.WAIT,
                            title = "正在读取创作",
                            detail = "",
                            working = true,
                        )
                        // The retry button reuses the same refresh lambda, so it obeys the same
                        // running guard.
                        CreationContentState.ERROR -> {
                            PrismStatusPanel(
                                pose = LightDropPose.WORRY,
                                title = "创作列表暂时无法更新",
                                detail = "请检查网络后重试。",
                                working = false,
                            )
                            OutlinedButton(
                                onClick = refresh,
                                modifier = Modifier.testTag("creations_retry"),
                                content = ComposableSingletonsCreationsScreen.errorRetryButtonContent,
                            )
                        }
                        else -> PrismStatusPanel(
                            pose = LightDropPose.INVITE,
                            title = "还没有作品",
                            detail = "从相册挑几张照片，或者套用一个模板开始。",
                            working = false,
                        )
                    }
                    // Asks for the actions that apply when there are no projects and renders each
                    // as a full-width button, in the order returned.
                    creationEntryActions(hasProjects = false).forEach { action ->
                        when (action) {
                            CreationEntryAction.CHOOSE_ASSETS -> PrismPrimaryButton(
                                onClick = onChooseAssets,
                                modifier = Modifier.fillMaxWidth().testTag("creations_choose_assets"),
                                content = ComposableSingletonsCreationsScreen.startFromAlbumButtonContent,
                            )
                            CreationEntryAction.USE_TEMPLATE -> OutlinedButton(
                                onClick = onUseTemplate,
                                modifier = Modifier.fillMaxWidth().testTag("creations_use_template"),
                                content = ComposableSingletonsCreationsScreen.emptyStateUseTemplateButtonContent,
                            )
                        }
                    }
                }
            } else {
                // With cards present, the header holds the sync-failed note, a spinner and a
                // compact template button, all aligned to the end.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With content on screen, a failed refresh keeps the cards and offers a retry.
                    if (refreshFailed) {
                        // The weight pushes the retry button and the later items to the end of the
                        // row.
                        Text(
                            "同步失败，显示的是本机记录",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = refresh, content = ComposableSingletonsCreationsScreen.refreshFailedRetryButtonContent)
                    }
                    if (isRefreshing) {
                        CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                    }
                    // Only USE_TEMPLATE is drawn here; any other action returned for the
                    // has-projects case is skipped in this header.
                    creationEntryActions(hasProjects = true).forEach { action ->
                        if (action == CreationEntryAction.USE_TEMPLATE) {
                            TextButton(
                                onClick = onUseTemplate,
                                modifier = Modifier.testTag("creations_use_template"),
                                content = ComposableSingletonsCreationsScreen.headerUseTemplateButtonContent,
                            )
                        }
                    }
                }
                // Remembered on all five inputs, so the item content is rebuilt when the cards,
                // loader, callbacks or refresh counter change; a counter bump hands every card its
                // new value.
                val gridCardContent = remember(cards, coverLoader, coverRefreshRequest, onOpenVersion, onOpenDraft) {
                    GridCardContent(cards, coverLoader, coverRefreshRequest, onOpenVersion, onOpenDraft)
                }
                Box(modifier = Modifier.fillMaxSize()) {
                    // Always two fixed columns, whatever the screen width.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize().testTag("creations_grid"),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Every card spans one column and reports the same content type, so all
                        // cards share one reuse pool; no key is given, so items are identified by
                        // position.
                        items(
                            count = cards.size,
                            span = GridItemSpanLookup({ GridItemSpan(1) }, cards),
                            contentType = GridItemContentType({ CreationCardModel::class }, cards),
                        ) { index -> gridCardContent(this, index) }
                    }
                }
            }
        }
    }
}
