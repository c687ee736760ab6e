/*
 * Renders the home page from two sources: a HomeViewModel built from the idea and capability
 * repositories, whose state is collected, and the project list that CreationRepository observes. A
 * first refresh runs once the holder is composed. The recheck and reload buttons launch a second
 * kind of refresh in a scope tied to the screen. Each recomposition passes the state's ideas and
 * the current projects through presentHomeCards, and the LazyColumn draws the resulting cards by
 * index between a fixed intro and a photo button. Proposal, continue and alternate cards all share
 * the HomeCard layout below.
 */
package me.quanebex.colorprism2.ui.pages.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.ProjectId
import org.koin.compose.koinInject

/**
 * Home: the capability gate, the proposed idea, the project to continue and an alternate idea.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenIdea: (IdeaId) -> Unit,
    onContinueProject: (ProjectId) -> Unit,
    onPickPhotos: () -> Unit,
    onOpenCreations: () -> Unit,
    onOpenDebug: () -> Unit,
    onOpenSettings: () -> Unit,
    ideaRepository: IdeaRepository = koinInject(),
    capabilityRepository: CapabilityRepository = koinInject(),
    creationRepository: CreationRepository = koinInject(),
) {
    // Keyed on the two repositories the holder is built from, so a recomposition keeps the same
    // holder and its state; creationRepository is left out of the key because the holder never
    // receives it.
    val holder = remember(ideaRepository, capabilityRepository) { HomeViewModel(ideaRepository, capabilityRepository) }
    // Kept as a State rather than its value, because it is passed on to the card items below,
    // which read it themselves.
    val stateDelegate = holder.state.collectAsState()
    // The flow is remembered so recomposition does not call observeProjects again and restart
    // collection; until it emits, the cards are built from an empty project list.
    val projects = remember(creationRepository) { creationRepository.observeProjects() }.collectAsState(initial = emptyList())
    val snackbar = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // Runs once per holder and is cancelled when the screen leaves composition; a new holder
    // starts it again.
    LaunchedEffect(holder) { RefreshHomeFirst(holder).invoke(this) }

    val state = homeScreenState(stateDelegate)
    val cards = presentHomeCards(state.ideas, projects.value)
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsHomeScreen.appTitle,
                actions = {
                    IconButton(onClick = onOpenCreations, content = ComposableSingletonsHomeScreen.creationsIcon)
                    IconButton(onClick = onOpenDebug, content = ComposableSingletonsHomeScreen.debugIcon)
                    IconButton(onClick = onOpenSettings, content = ComposableSingletonsHomeScreen.settingsIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("home"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = ComposableSingletonsHomeScreen.introItem)
            // The gate notice wins over the error notice: while the gate is not ALLOWED, an error
            // in the state is not shown.
            if (state.recommendationsGate != HomeCapabilityGate.ALLOWED) {
                item {
                    HomeNotice(state.recommendationsGate.message()) {
                        // Disabled while the state reports loading, so taps during a load launch
                        // nothing.
                        OutlinedButton(
                            onClick = { coroutineScope.launch { RefreshHomeSecond(holder).invoke(this) } },
                            enabled = !state.isLoading,
                            content = ComposableSingletonsHomeScreen.recheckButtonContent,
                        )
                    }
                }
            } else if (state.error != null) {
                // Shows the error's text after a load-failed prefix, with a reload that launches
                // the same refresh as the recheck above.
                item {
                    HomeNotice("加载失败：${state.error}") {
                        OutlinedButton(
                            onClick = { coroutineScope.launch { RefreshHomeSecond(holder).invoke(this) } },
                            enabled = !state.isLoading,
                            content = ComposableSingletonsHomeScreen.reloadButtonContent,
                        )
                    }
                }
            }
            // Keys come from each card through StableKeySelector, so the list keeps each item's
            // state when cards move as ideas and projects arrive; Compose requires these keys to
            // be unique within the list.
            items(
                count = cards.size,
                key = HomeCardKeyAt(cards, StableKeySelector),
                contentType = HomeCardContentTypeAt(cards, NullKey),
            ) { index ->
                HomeCardItemContent(cards, onOpenIdea, coroutineScope, holder, onContinueProject, stateDelegate, snackbar)
                    .invoke(this, index)
            }
            // The photo button closes the list in every state, including when the gate blocks
            // ideas.
            item {
                Button(
                    onClick = onPickPhotos,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    content = ComposableSingletonsHomeScreen.chooseAssetsButtonContent,
                )
            }
        }
    }
}

/** Reads the collected state that HomeScreen hands to its card items. */
internal fun homeScreenState(state: State<*>): HomeUiState = state.value as HomeUiState

@Composable
internal fun HomeIntro() {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("把照片变成故事短片", style = MaterialTheme.typography.headlineSmall)
        Text("选择照片，和 AI 导演一起规划分镜、预览并生成视频。", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A full-width card stacking a message above one action slot, used for both the gate notice and
 * the error notice.
 */
@Composable
private fun HomeNotice(message: String, action: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(message)
            action()
        }
    }
}

/**
 * While replacing is true the replace button is disabled, so a second replacement cannot be asked
 * for before the first ends; the open button stays active.
 */
@Composable
internal fun ProposalCard(
    idea: Idea,
    replacing: Boolean,
    onOpenIdea: () -> Unit,
    onReplaceIdea: () -> Unit,
) {
    HomeCard(label = "今日提案", title = idea.title, body = idea.summary) {
        Button(onClick = onOpenIdea, content = ComposableSingletonsHomeScreen.createTogetherButtonContent)
        TextButton(onClick = onReplaceIdea, enabled = !replacing) { Text("换一个") }
    }
}

@Composable
internal fun ContinueStoryCard(
    projectTitle: String,
    revision: Long,
    onContinueProject: () -> Unit,
) {
    // The body shows the revision number, so revision 3 reads 版本 3.
    HomeCard(label = "继续创作", title = projectTitle, body = "版本 $revision") {
        Button(onClick = onContinueProject) { Text("继续") }
    }
}

@Composable
internal fun AlternateStoryCard(
    idea: Idea,
    onOpenIdea: () -> Unit,
) {
    HomeCard(label = "另一个想法", title = idea.title, body = idea.summary) {
        OutlinedButton(onClick = onOpenIdea) { Text("查看") }
    }
}

/**
 * Label, title and body stack 6dp apart, with the label in the theme's primary color; the actions
 * sit in one row, 8dp apart.
 */
@Composable
private fun HomeCard(label: String, title: String, body: String, actions: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}
