/*
 * Builds the Discover feed from two view models. DiscoverViewModel serves recommended, saved and
 * favourite ideas. PersonalizedDiscoverViewModel is fed by the upload, session workflow, creation
 * and version cover repositories. Each view model refreshes once when created. discoverStoryCards
 * merges their states into one card list for the chosen section. Each card's target is mapped by
 * openCard to one of three navigation callbacks, and cards with a favoriteIdeaId also get a
 * favourite toggle. Paging, retries and the personal refresh run in a remembered coroutine scope,
 * so they are cancelled when the screen leaves composition.
 */
package me.quanebex.colorprism2.feature.discover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionCoverRepository
import org.koin.compose.koinInject

/*
 * The file is not named DiscoverScreen.kt: the Compose compiler would then generate a
 * ComposableSingletons$DiscoverScreenKt of its own beside the one in ComposableSingletons.kt.
 */

/**
 * Discover: the personalised stories, then recommended or saved ideas, each card opening its
 * target; catalog cards carry a favourite toggle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverScreen(
    onOpenIdea: (IdeaId) -> Unit,
    onOpenProject: (ProjectId) -> Unit,
    onOpenDirection: (String, IdeaId) -> Unit,
    onChoosePhotos: () -> Unit,
    ideaRepository: IdeaRepository = koinInject(),
    creationRepository: CreationRepository = koinInject(),
    mediaResolver: IdeaMediaResolver = koinInject(),
    uploads: AlbumUploadRepository = koinInject(),
    workflow: CreationSessionWorkflowRepository = koinInject(),
    versionCovers: VersionCoverRepository = koinInject(),
) {
    // Keyed on its three dependencies, so a new injected instance rebuilds the holder with fresh
    // state.
    val holder = remember(ideaRepository, creationRepository, mediaResolver) {
        DiscoverViewModel(ideaRepository, creationRepository, mediaResolver)
    }
    // Keyed separately from the holder, so the personal state can be rebuilt without touching the
    // idea feed, and the reverse.
    val personal = remember(uploads, workflow, creationRepository, mediaResolver, versionCovers) {
        PersonalizedDiscoverViewModel(uploads, workflow, creationRepository, mediaResolver, versionCovers)
    }
    // collectAsState keeps collecting whatever the lifecycle state is, for as long as the screen
    // stays composed.
    val state by holder.state.collectAsState()
    val personalState by personal.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Plain remembered state, so the section goes back to RECOMMENDED after recreation.
    val section = remember { mutableStateOf(DiscoverSection.RECOMMENDED) }
    // Keyed only on the holder. The remembered scope stays the same for the whole composition, so
    // the handler keeps a valid scope.
    val toggleFavorite = remember(holder) { DiscoverToggleFavoriteHandler(scope, holder) }
    // The two refreshes run in separate effects, so either can finish, fail or restart without
    // waiting for the other.
    LaunchedEffect(holder) { holderRefresh(holder) }
    LaunchedEffect(personal) { personalRefresh(personal) }

    val cards = when (section.value) {
        // Recomputed on every recomposition. In RECOMMENDED, personal stories and recommended
        // ideas are combined, and coverMedia supplies the covers.
        DiscoverSection.RECOMMENDED -> discoverStoryCards(personalState, state.recommended, state.coverMedia)
        // Saved entries are unwrapped to their ideas. An empty personal state keeps the personal
        // stories out of this section.
        DiscoverSection.SAVED -> discoverStoryCards(PersonalizedDiscoverState(), state.saved.map { it.idea }, state.coverMedia)
    }
    // Cards only carry a target value; the routing happens here. A direction target passes both
    // its selection id and its idea id.
    val openCard: (DiscoverCardTarget) -> Unit = { target ->
        when (target) {
            is DiscoverCardTarget.Direction -> onOpenDirection(target.selectionId, target.ideaId)
            is DiscoverCardTarget.Project -> onOpenProject(target.projectId)
            is DiscoverCardTarget.Catalog -> onOpenIdea(target.ideaId)
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = `ComposableSingletons$DiscoverScreenKt`.discoverTopBarTitle) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("discover"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The personal status row comes first in both sections, and its refresh reaches only
            // the personal view model.
            item {
                PersonalizedDiscoverStatus(
                    state = personalState,
                    onChoosePhotos = onChoosePhotos,
                    onRefresh = { scope.launch { personalRefreshOnCard(personal) } },
                )
            }
            item {
                Row(modifier = Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = section.value == DiscoverSection.RECOMMENDED,
                        onClick = { section.value = DiscoverSection.RECOMMENDED },
                        label = { Text("推荐") },
                    )
                    FilterChip(
                        selected = section.value == DiscoverSection.SAVED,
                        onClick = { section.value = DiscoverSection.SAVED },
                        label = { Text("收藏") },
                        modifier = Modifier.testTag("discover_saved"),
                    )
                }
            }
            // A holder error is shown above the cards without hiding them. Retry reruns the same
            // refresh as the first load.
            state.error?.let { error ->
                item {
                    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                        Text(error.message(), color = MaterialTheme.colorScheme.error)
                        OutlinedButton(
                            onClick = { scope.launch { holderRefresh(holder) } },
                            content = `ComposableSingletons$DiscoverScreenKt`.retryButtonContent,
                        )
                    }
                }
            }
            // The empty notice is only for SAVED, and only once loading has ended, so it does not
            // appear during the first fetch.
            if (cards.isEmpty() && section.value == DiscoverSection.SAVED && !state.isLoading) {
                item {
                    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                        Text("还没有收藏的故事")
                        TextButton(
                            onClick = { section.value = DiscoverSection.RECOMMENDED },
                            content = `ComposableSingletons$DiscoverScreenKt`.showRecommendedButtonContent,
                        )
                    }
                }
            }
            // Card keys must be unique across personal and catalog cards together, because
            // LazyColumn rejects duplicate keys.
            items(
                count = cards.size,
                key = DiscoverIdeaItemKey({ card: DiscoverStoryCardModel -> card.key }, cards),
                contentType = DiscoverIdeaItemContentType(DiscoverIdeaItemNullKey, cards),
            ) { index ->
                val card = cards[index]
                // favorite is null for a card without a favoriteIdeaId, which hides the heart. An
                // id in pendingFavoriteIds disables the heart until the toggle settles.
                DiscoverStoryCard(
                    card = card,
                    favorite = card.favoriteIdeaId?.let { it in state.favoriteIds },
                    favoritePending = card.favoriteIdeaId in state.pendingFavoriteIds,
                    onOpen = { openCard(card.target) },
                    onToggleFavorite = { card.favoriteIdeaId?.let(toggleFavorite) },
                )
            }
            // Each section pages with its own cursor. The button disappears once that section's
            // cursor is null.
            val hasMore = when (section.value) {
                DiscoverSection.RECOMMENDED -> state.nextRecommendedCursor != null
                DiscoverSection.SAVED -> state.nextSavedCursor != null
            }
            if (hasMore) {
                item {
                    // Disabled while either section is loading more, so this button never starts a
                    // second page request during a running one.
                    TextButton(
                        onClick = { scope.launch { loadMoreSection(holder, section) } },
                        enabled = !state.isLoadingMore && !state.isLoadingMoreSaved,
                        modifier = Modifier.fillMaxWidth().testTag("discover_load_more"),
                    ) { Text("加载更多") }
                }
            }
        }
    }
}

/**
 * The whole card opens its target, and the favourite button sits inside it. The heart is filled
 * for true, outlined for false, and absent for null.
 */
@Composable
private fun DiscoverStoryCard(
    card: DiscoverStoryCardModel,
    favorite: Boolean?,
    favoritePending: Boolean,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clickable(onClick = onOpen)
            .testTag("discover_card_${card.key}"),
    ) {
        IdeaCover(idea = card.idea, content = card.coverContent, modifier = Modifier.fillMaxWidth().height(160.dp))
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(card.idea.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (favorite != null) {
                    IconButton(
                        onClick = onToggleFavorite,
                        enabled = !favoritePending,
                        modifier = Modifier.testTag("favorite_${card.idea.id.value}"),
                    ) {
                        Icon(
                            imageVector = if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            contentDescription = if (favorite) "取消收藏" else "收藏",
                        )
                    }
                }
            }
            // The summary is drawn unless ideaSummaryEmphasis hides it. Unlike the detail screen,
            // every shown summary here uses the same style.
            if (ideaSummaryEmphasis(card.idea.summary) != IdeaSummaryEmphasis.HIDDEN) {
                Text(card.idea.summary, style = MaterialTheme.typography.bodyMedium)
            }
            Text(card.actionLabel, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Maps each DiscoverError to a message. Rejected and Conflict include their code in the text.
 */
internal fun DiscoverError.message(): String = when (this) {
    DiscoverError.Offline -> "网络不可用，请稍后重试"
    DiscoverError.Authentication -> "身份验证失败，请稍后重试"
    is DiscoverError.Rejected -> "请求未被接受（$code）"
    is DiscoverError.Conflict -> "内容已更新（$code），请刷新"
    is DiscoverError.Unknown -> "暂时无法加载，请重试"
}
