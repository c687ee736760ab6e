/*
 * Renders the messages list, whose data lives in MessagesStateHolder. The composable creates one
 * holder per repository and collects its state flow with lifecycle awareness. Every user action
 * (refresh, retry, load more, open) goes back into the holder through coroutines launched on the
 * composition's scope. The state picks one of three bodies: a centered spinner, a full-screen
 * failure, or a LazyColumn. The LazyColumn holds a heading, an optional sync warning, notification
 * cards or an empty card, a paging footer and a tip card. Every card is drawn by MessageSurface,
 * which places a LightDrop pose beside the text and tags it for UI tests.
 */
package me.quanebex.colorprism2.feature.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RotateCcw

import kotlinx.coroutines.launch

import me.quanebex.colorprism2.creation.api.CreationNotification
import me.quanebex.colorprism2.creation.api.CreationNotificationEventType
import me.quanebex.colorprism2.creation.api.NotificationRepository
import me.quanebex.colorprism2.creation.api.NotificationTarget
import me.quanebex.colorprism2.ui.component.LightDrop
import me.quanebex.colorprism2.ui.component.LightDropPose

import org.koin.compose.koinInject

/**
 * Messages screen.
 *
 * Keeps the repository's item ordering intact, shows the sync error below the
 * heading, and renders a LightDrop pose per notification event type.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(
    onOpenTarget: suspend (NotificationTarget) -> MessageTargetOpenResult,
    repository: NotificationRepository = koinInject(),
) {
    // Keyed on the repository, so a different injected repository gets a fresh holder. The holder
    // otherwise survives recomposition, and the LaunchedEffect below, keyed on it, runs a new
    // initial refresh whenever the holder is replaced.
    val holder = remember(repository) {
        MessagesStateHolder(repository)
    }
    val state by holder.state.collectAsStateWithLifecycle()
    // Every action coroutine is launched on this scope, so all of them are cancelled when the
    // screen leaves the composition, including an in-flight refresh or open.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(holder) {
        holder.refresh()
    }

    // The key includes the notification id as well as the flag, so a second unavailable target
    // restarts the effect even while the flag stays true. The restart cancels the running
    // showSnackbar, which dismisses the old snackbar, and the new run shows it again. showSnackbar
    // suspends until the snackbar is dismissed or times out, so the holder flag is cleared only
    // after the message was visible.
    LaunchedEffect(state.targetUnavailable, state.unavailableNotificationId) {
        if (state.targetUnavailable) {
            snackbarHostState.showSnackbar("这条动态对应的内容已不可用")
            holder.dismissUnavailableTarget()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("消息")
                        // The unread subtitle appears only for a count above zero.
                        if (state.unreadCount > 0) {
                            Text(
                                text = "${state.unreadCount} 条未读",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
                actions = {
                    IconButton(
                        onClick = { coroutineScope.launch { holder.refresh() } },
                        enabled = !state.isRefreshing,
                    ) {
                        Icon(Lucide.RotateCcw, "刷新消息")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.88f)
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { paddingValues ->
        when {
            // Branch order matters here. With no items, an ongoing refresh shows the spinner even
            // if an earlier failure is still recorded, and the full-screen failure appears only
            // once refreshing stops. As soon as any item exists, both cases fall through to the
            // list, so loaded content is never hidden.
            state.isRefreshing && state.items.isEmpty() -> {
                LoadingMessages(Modifier.padding(paddingValues))
            }

            state.failure != null && state.items.isEmpty() -> {
                FailedMessages(
                    onRetry = { coroutineScope.launch { holder.refresh() } },
                    modifier = Modifier.padding(paddingValues),
                )
            }

            else -> {
                // Lazy keys must be unique within one list, and duplicate keys make LazyColumn
                // throw. So the fixed string keys for heading, error, empty, footer and tip must
                // not equal any notification eventId.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentPadding = PaddingValues(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item(key = "messages-heading") {
                        MessagesHeading()
                    }

                    // Reaching this point with a failure means items exist, so the error is shown
                    // as a compact retry row instead of replacing the list.
                    if (state.failure != null) {
                        item(key = "sync-error") {
                            SyncFailureRow(onRetry = { coroutineScope.launch { holder.refresh() } })
                        }
                    }

                    if (state.items.isEmpty()) {
                        item(key = "messages-empty") {
                            EmptyMessageCard()
                        }
                    } else {
                        // Rows are emitted in the exact order of state.items, with nothing sorted
                        // or filtered here. Keying by eventId keeps scroll position and per-row
                        // remembered state attached to the right event across refreshes.
                        items(
                            items = state.items,
                            key = { it.eventId.value },
                        ) { item ->
                            NotificationCard(
                                notification = item,
                                onOpen = {
                                    coroutineScope.launch {
                                        // The holder identifies the card by item.id, not by the
                                        // eventId used as the lazy key. The caller's onOpenTarget
                                        // is passed through, so the holder decides when to invoke
                                        // it.
                                        holder.open(item.id, onOpenTarget)
                                    }
                                },
                            )
                        }
                    }

                    // The footer stays while a page is loading even if canLoadMore is already
                    // false, so the spinner does not vanish mid-load. With both false, the footer
                    // is removed.
                    if (state.canLoadMore || state.isLoadingMore) {
                        item(key = "load-more") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Swapping the button for a spinner while loading leaves no button
                                // to tap, so a second loadMore cannot start from here during a
                                // load.
                                if (state.isLoadingMore) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                } else {
                                    TextButton(onClick = { coroutineScope.launch { holder.loadMore() } }) {
                                        Text("加载更多")
                                    }
                                }
                            }
                        }
                    }

                    // The tip card always comes last, below the empty card as well as below a
                    // populated list.
                    item(key = "experience-tip") {
                        ExperienceTipCard()
                    }
                }
            }
        }
    }
}

/**
 * Static heading inside the list that scrolls with the items, while the top bar keeps the compact
 * title and unread count.
 */
@Composable
internal fun MessagesHeading() {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "消息",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = "这里保留与你的创作有关的反馈。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Text comes from presentNotification and is remembered per notification value, so it is
 * recomputed only when the notification changes by equality. The LightDrop pose follows the event
 * type.
 */
@Composable
internal fun NotificationCard(
    notification: CreationNotification,
    onOpen: () -> Unit,
) {
    val presentation = remember(notification) { presentNotification(notification) }
    // The when covers the enum without an else branch, so a new event type fails compilation until
    // it is given a pose. Canceled and unknown events share LISTEN. The lowercased pose name
    // becomes the test tag, so JOB_FAILED gives WORRY and the tag message_pose_worry.
    val pose = when (notification.eventType) {
        CreationNotificationEventType.JOB_SUCCEEDED -> LightDropPose.DONE
        CreationNotificationEventType.JOB_FAILED -> LightDropPose.WORRY
        CreationNotificationEventType.JOB_CANCELED -> LightDropPose.LISTEN
        CreationNotificationEventType.UNKNOWN -> LightDropPose.LISTEN
    }

    MessageSurface(
        pose = pose,
        poseTag = "message_pose_${pose.name.lowercase()}",
    ) {
        // Unread notifications get a heavier title weight. The title is capped at one line and the
        // supporting text at two, both ellipsized. Ellipsizing works because MessageSurface gives
        // this column a bounded width.
        Text(
            text = presentation.title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = if (notification.isRead) FontWeight.Medium else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = presentation.supportingText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "当前项目状态",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Zero horizontal padding lines the button label up with the texts above it. This button
        // is the only way to open the notification, since the card itself has no click handler.
        TextButton(
            onClick = onOpen,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
        ) {
            Text("查看")
        }
    }
}

/**
 * Reached only with no items, no refresh running and no failure recorded, because the other two
 * combinations take the spinner or full-screen failure branch.
 */
@Composable
internal fun EmptyMessageCard() {
    MessageSurface(
        pose = LightDropPose.INVITE,
        poseTag = "message_pose_invite",
    ) {
        Text("暂时没有新消息。")
    }
}

@Composable
internal fun ExperienceTipCard() {
    MessageSurface(
        pose = LightDropPose.DONE,
        poseTag = "message_pose_experience_tip",
    ) {
        Text("这里放一小句体验提示，不压过品牌视觉。", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shared card frame that puts a fixed-size LightDrop on the left, tagged with poseTag for UI
 * tests, and stacks the caller's content in a column on the right.
 */
@Composable
private fun MessageSurface(
    pose: LightDropPose,
    poseTag: String,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    // outlinedCardBorder is called with enabled set to false, so the outline takes its
    // disabled-state color.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        border = CardDefaults.outlinedCardBorder(false),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LightDrop(
                pose = pose,
                modifier = Modifier
                    .size(width = 52.dp, height = 48.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .testTag(poseTag),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the text column all width left after the 52 dp drop and 10 dp
            // spacer. Long titles therefore wrap or ellipsize instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                content()
            }
        }
    }
}

/**
 * Shown only above a populated list. Its retry launches the same refresh as the top bar button,
 * but unlike that button it is not disabled while a refresh runs.
 */
@Composable
private fun SyncFailureRow(onRetry: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "部分消息可能未同步",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(onClick = onRetry) {
            Text("重试")
        }
    }
}

/**
 * The incoming modifier carries the Scaffold padding, and fillMaxSize is appended after it, so the
 * spinner centers within the padded area below the top bar.
 */
@Composable
private fun LoadingMessages(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Full-screen failure, reached only when there are no items and no refresh is in progress. Its
 * retry reuses the holder's refresh.
 */
@Composable
private fun FailedMessages(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Larger than the card drops and not clipped, with its own test tag distinct from the
            // card pose tags.
            LightDrop(
                pose = LightDropPose.WORRY,
                modifier = Modifier
                    .size(width = 72.dp, height = 66.dp)
                    .testTag("message_pose_load_failed"),
            )
            Text("暂时无法加载消息", style = MaterialTheme.typography.titleMedium)
            Button(onClick = onRetry) {
                Text("重试")
            }
        }
    }
}
