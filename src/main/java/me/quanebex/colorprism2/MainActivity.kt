/*
 * Hosts the app's Compose UI: onCreate shows the splash until it reports done, then ColorPrismApp
 * builds one NavHostController that the bottom bar, the NavHost and every screen callback share.
 * Each destination reads its ids from its back stack entry's arguments and gives its screen
 * callbacks that navigate on that same controller. All three photo destinations report their
 * result through one shared handler. That handler opens an album story, pops back to a project, or
 * writes a template draft into the template project's saved state before returning to it.
 * Bottom-bar switches go through openPrimary, and the version and recovery destinations wait for a
 * project's workspace through ProjectWorkspaceEntry.
 */
package me.quanebex.colorprism2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import me.quanebex.colorprism2.ai.provider.ProviderType
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.debug.DebugConfig
import me.quanebex.colorprism2.feature.chat.CreationChatScreen
import me.quanebex.colorprism2.feature.creations.CreationsScreen
import me.quanebex.colorprism2.feature.creations.GenerationRecoveryScreen
import me.quanebex.colorprism2.feature.creations.TemplateProjectScreen
import me.quanebex.colorprism2.feature.creations.VersionPlaybackScreen
import me.quanebex.colorprism2.feature.discover.DiscoverScreen
import me.quanebex.colorprism2.feature.discover.IdeaDetailScreen
import me.quanebex.colorprism2.feature.messages.MessagesScreen
import me.quanebex.colorprism2.feature.photo.AlbumStoryScreen
import me.quanebex.colorprism2.feature.photo.PhotoCreationContinuation
import me.quanebex.colorprism2.feature.photo.PhotoScreen
import me.quanebex.colorprism2.feature.settings.ModelProfilePage
import me.quanebex.colorprism2.feature.settings.SettingPage
import me.quanebex.colorprism2.feature.settings.SettingProviderDetailPage
import me.quanebex.colorprism2.feature.settings.SettingProviderPage
import me.quanebex.colorprism2.debug.DebugConfigProvider
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.ui.EntrySplash
import me.quanebex.colorprism2.ui.NavToChat
import me.quanebex.colorprism2.ui.NavToChatFromTemplate
import me.quanebex.colorprism2.ui.NavToTemplatePhoto
import me.quanebex.colorprism2.ui.NavToVersionPlayback
import me.quanebex.colorprism2.ui.NavToVersionPlaybackFromProject
import me.quanebex.colorprism2.ui.OpenChatFromGrid
import me.quanebex.colorprism2.ui.VersionShareIntentFactory
import me.quanebex.colorprism2.ui.launchVersionShare
import me.quanebex.colorprism2.ui.OpenAlbumStory
import me.quanebex.colorprism2.ui.OpenChat
import me.quanebex.colorprism2.ui.OpenChatIfCurrentEntry
import me.quanebex.colorprism2.ui.ReturnToPhoto
import me.quanebex.colorprism2.ui.ReturnToTemplateProject
import me.quanebex.colorprism2.ui.OpenChatFromList
import me.quanebex.colorprism2.ui.OpenChatFromSelect
import me.quanebex.colorprism2.ui.OpenIdeaDetail
import me.quanebex.colorprism2.ui.OpenIdeaDetailFromList
import me.quanebex.colorprism2.ui.OpenNotificationTarget
import me.quanebex.colorprism2.ui.components.PrimaryNavigationBar
import me.quanebex.colorprism2.ui.components.primaryRoutes
import me.quanebex.colorprism2.ui.nav.NavRoute
import me.quanebex.colorprism2.ui.pages.debug.DebugScreen
import me.quanebex.colorprism2.ui.pages.home.HomeScreen
import me.quanebex.colorprism2.ui.theme.Theme
import org.koin.compose.koinInject

/** The launcher: the splash, then the bottom bar over the app's navigation graph. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The splash and the app are both composed inside Theme and a DebugConfigProvider built
        // from the Koin-injected DebugConfig, so the two branches below share that setup.
        setContent {
            Theme {
                DebugConfigProvider(koinInject<DebugConfig>()) {
                    // rememberSaveable keeps the flag across configuration changes and saved-state
                    // restoration, so a rotated or restored activity goes straight to the app
                    // instead of replaying the splash.
                    var splashDone by rememberSaveable { mutableStateOf(false) }
                    if (splashDone) {
                        ColorPrismApp()
                    } else {
                        // EntrySplash's onFinished flips the flag, and the splash is not composed
                        // again while the saved flag stays true.
                        EntrySplash(onFinished = { splashDone = true }, modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

@Composable
private fun ColorPrismApp() {
    // One controller per composition, shared by the NavHost, the bottom bar and every callback
    // below, so all of them act on the same back stack.
    val nav = rememberNavController()
    // Tied to this composable's lifetime; used only to run ReturnToTemplateProject from the
    // template branch below.
    val scope = rememberCoroutineScope()
    // Album photos go on to their story, a project's back to its chat, a template's back to the
    // template project with the uploaded session.
    val continueCreation: (PhotoCreationContinuation) -> Unit = { continuation ->
        when (continuation) {
            is PhotoCreationContinuation.Album -> nav.navigate(NavRoute.AlbumStory(continuation.selectionId).route)
            is PhotoCreationContinuation.Project -> nav.popBackStack()
            is PhotoCreationContinuation.Template -> {
                // getBackStackEntry throws when the template project route is not on the back
                // stack, so runCatching turns that into null and the draft write is skipped; the
                // return below is launched either way. These key strings must match the ones the
                // TemplateProject destination reads back, or the restored values arrive as null.
                runCatching { nav.getBackStackEntry(NavRoute.TemplateProject.route) }.getOrNull()?.savedStateHandle?.let { draft ->
                    draft["templateDraft.creationSessionId"] = continuation.creationSessionId
                    draft["templateDraft.creationSessionVersion"] = continuation.creationSessionVersion
                    draft["templateDraft.selectionId"] = continuation.selectionId.value
                    draft["templateDraft.readyAssetCount"] = continuation.readyAssetCount
                }
                // ReturnToTemplateProject is invoked with the launched coroutine's scope; the
                // draft writes above are synchronous, so they are already in the saved state when
                // it runs.
                scope.launch { ReturnToTemplateProject(nav).invoke(this) }
            }
        }
    }
    // Read as state so the Scaffold recomposes, showing or hiding the bottom bar, whenever the top
    // destination changes; it is null before the graph has a destination, and for argument routes
    // it is the route template, not the filled-in path.
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        bottomBar = {
            if (currentRoute in primaryRoutes) {
                // orEmpty only gives the bar a non-null String; this branch is entered only when
                // the route is in primaryRoutes.
                PrimaryNavigationBar(currentRoute = currentRoute.orEmpty(), onNavigate = { nav.openPrimary(it) })
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Home is the start destination and openPrimary pops up to it, so Home stays at the
            // bottom of the stack while the bar switches tabs.
            NavHost(navController = nav, startDestination = NavRoute.Home.route) {
                composable(NavRoute.Home.route) {
                    // Photos and Creations go through openPrimary and so behave like bar taps,
                    // while Debug and Settings are pushed on top of Home and left with a back pop.
                    HomeScreen(
                        onOpenIdea = OpenIdeaDetail(nav),
                        onContinueProject = OpenChat(nav),
                        onPickPhotos = { nav.openPrimary(NavRoute.Photo) },
                        onOpenCreations = { nav.openPrimary(NavRoute.Creations) },
                        onOpenDebug = { nav.navigate(NavRoute.Debug.route) },
                        onOpenSettings = { nav.navigate(NavRoute.Settings.route) },
                    )
                }
                // Each settings level is pushed onto the stack, and each back or save action pops
                // exactly one level.
                composable(NavRoute.Settings.route) {
                    SettingPage(
                        onBack = { nav.popBackStack() },
                        onNavigateToProviders = { nav.navigate(NavRoute.SettingProviders.route) },
                        onNavigateToModelProfiles = { nav.navigate(NavRoute.ModelProfiles.route) },
                    )
                }
                composable(NavRoute.SettingProviders.route) {
                    SettingProviderPage(
                        onBack = { nav.popBackStack() },
                        onNavigateToProviderDetail = { nav.navigate(NavRoute.SettingProviderDetail(it).route) },
                    )
                }
                composable(NavRoute.SettingProviderDetail.TEMPLATE) { entry ->
                    // The add dialog opens a new provider by its type's name in place of an id.
                    val providerId = entry.arguments?.getString(NavRoute.SettingProviderDetail.ARG).orEmpty()
                    // requestedNewType is the ProviderType whose name equals providerId exactly,
                    // or null for any other id, including the empty id used when the argument is
                    // absent.
                    SettingProviderDetailPage(
                        providerId = providerId,
                        onBack = { nav.popBackStack() },
                        onSaved = { nav.popBackStack() },
                        requestedNewType = ProviderType.entries.firstOrNull { it.name == providerId },
                    )
                }
                composable(NavRoute.ModelProfiles.route) {
                    ModelProfilePage(onBack = { nav.popBackStack() })
                }
                composable(NavRoute.Debug.route) {
                    DebugScreen(onBack = { nav.popBackStack() })
                }
                composable(NavRoute.Discover.route) {
                    DiscoverScreen(
                        onOpenIdea = OpenIdeaDetailFromList(nav),
                        onOpenProject = OpenChatFromList(nav),
                        onOpenDirection = OpenAlbumStory(nav),
                        onChoosePhotos = { nav.openPrimary(NavRoute.Photo) },
                    )
                }
                // The route argument, or an empty string when it is absent, is wrapped as the
                // IdeaId without further checks.
                composable(NavRoute.IdeaDetail.TEMPLATE) { entry ->
                    IdeaDetailScreen(
                        ideaId = IdeaId(entry.arguments?.getString(NavRoute.IdeaDetail.ARG).orEmpty()),
                        onBack = { nav.popBackStack() },
                        onOpenChat = OpenChatFromSelect(nav),
                    )
                }
                composable(NavRoute.Photo.route) {
                    // The tab version gets no back action, unlike the project and template photo
                    // destinations below, which pop back; all three hand their continuation to the
                    // same continueCreation.
                    PhotoScreen(onBack = null, onContinueCreation = { continueCreation(it) })
                }
                composable(NavRoute.ProjectPhoto.TEMPLATE) {
                    PhotoScreen(onBack = { nav.popBackStack() }, onContinueCreation = { continueCreation(it) })
                }
                composable(NavRoute.TemplatePhoto.TEMPLATE) {
                    PhotoScreen(onBack = { nav.popBackStack() }, onContinueCreation = { continueCreation(it) })
                }
                // The idea argument is optional and yields a null ideaId when absent;
                // OpenChatIfCurrentEntry is built with this entry.
                composable(NavRoute.AlbumStory.TEMPLATE) { entry ->
                    AlbumStoryScreen(
                        selectionId = PhotoSelectionId(entry.arguments?.getString(NavRoute.AlbumStory.ARG).orEmpty()),
                        ideaId = entry.arguments?.getString(NavRoute.AlbumStory.IDEA_ARG)?.let(::IdeaId),
                        onBackToPhoto = ReturnToPhoto(nav),
                        onOpenProject = OpenChatIfCurrentEntry(nav, entry),
                    )
                }
                // Recovery and project-photo screens are pushed on top of the chat, so their back
                // pops return here.
                composable(NavRoute.Chat.TEMPLATE) { entry ->
                    CreationChatScreen(
                        projectId = ProjectId(entry.arguments?.getString(NavRoute.Chat.ARG).orEmpty()),
                        onBack = { nav.popBackStack() },
                        onOpenVersion = NavToVersionPlaybackFromProject(nav),
                        onOpenRecovery = { project, job -> nav.navigate(NavRoute.GenerationRecovery(project, job).route) },
                        onAddProjectAssets = { project, revision -> nav.navigate(NavRoute.ProjectPhoto(project, revision).route) },
                    )
                }
                composable(NavRoute.Creations.route) {
                    CreationsScreen(
                        onOpenDraft = OpenChatFromGrid(nav),
                        onOpenVersion = NavToVersionPlayback(nav),
                        onChooseAssets = { nav.openPrimary(NavRoute.Photo) },
                        onUseTemplate = { nav.navigate(NavRoute.TemplateProject.route) },
                    )
                }
                // The version is found by id in workspace.versions, and its ordinal is 1-based:
                // the third version (index 2) is shown as 3. When no version has that id, nothing
                // is composed for this destination.
                composable(NavRoute.VersionPlayback.TEMPLATE) { entry ->
                    val projectId = ProjectId(entry.arguments?.getString(NavRoute.VersionPlayback.PROJECT_ARG).orEmpty())
                    val versionId = VersionId(entry.arguments?.getString(NavRoute.VersionPlayback.VERSION_ARG).orEmpty())
                    val context = LocalContext.current
                    ProjectWorkspaceEntry(projectId) { workspace ->
                        val index = workspace.versions.indexOfFirst { it.id == versionId }
                        if (index >= 0) {
                            VersionPlaybackScreen(
                                version = workspace.versions[index],
                                projectTitle = workspace.project.title,
                                versionOrdinal = index + 1,
                                onBackToStoryboardFeedback = { OpenChat(nav)(projectId) },
                                expectedRevision = workspace.project.currentRevision,
                                onContinueQueued = NavToChat(nav),
                                onShareSaved = { receipt ->
                                    launchVersionShare(receipt) { payload ->
                                        val send = VersionShareIntentFactory.create(context, payload)
                                        // The send intent from VersionShareIntentFactory is
                                        // wrapped in a system chooser titled by
                                        // payload.chooserTitle and started from the composable's
                                        // context.
                                        context.startActivity(Intent.createChooser(send, payload.chooserTitle))
                                    }
                                },
                            )
                        }
                    }
                }
                // The job is searched among the active jobs followed by the latest story plan job,
                // if there is one; the first id match wins, and with no match the screen is not
                // shown.
                composable(NavRoute.GenerationRecovery.TEMPLATE) { entry ->
                    val projectId = ProjectId(entry.arguments?.getString(NavRoute.GenerationRecovery.PROJECT_ARG).orEmpty())
                    val jobId = JobId(entry.arguments?.getString(NavRoute.GenerationRecovery.JOB_ARG).orEmpty())
                    ProjectWorkspaceEntry(projectId) { workspace ->
                        (workspace.activeJobs + listOfNotNull(workspace.latestStoryPlanJob)).firstOrNull { it.id == jobId }?.let { job ->
                            GenerationRecoveryScreen(job = job, onBack = { nav.popBackStack() })
                        }
                    }
                }
                // The draft comes from this entry's own savedStateHandle, so values written by
                // continueCreation survive while the entry is on the back stack; a missing
                // ready-asset count becomes 0, and missing removed indexes, stored as an IntArray,
                // become an empty set.
                composable(NavRoute.TemplateProject.route) { entry ->
                    val draft = entry.savedStateHandle
                    TemplateProjectScreen(
                        onBack = { nav.popBackStack() },
                        onChoosePhotos = NavToTemplatePhoto(entry, nav),
                        onProjectCreated = NavToChatFromTemplate(nav),
                        restoredTemplateId = draft["templateDraft.templateId"],
                        restoredCreationSessionId = draft["templateDraft.creationSessionId"],
                        restoredCreationSessionVersion = draft["templateDraft.creationSessionVersion"],
                        restoredSelectionId = draft["templateDraft.selectionId"],
                        restoredReadyAssetCount = draft["templateDraft.readyAssetCount"] ?: 0,
                        restoredRemovedRequirementIndexes = draft.get<IntArray>("templateDraft.removedRequirementIndexes")?.toSet().orEmpty(),
                    )
                }
                composable(NavRoute.Messages.route) {
                    // The repository is taken from Koin at composition and handed to the
                    // notification opener together with the controller.
                    MessagesScreen(onOpenTarget = OpenNotificationTarget(koinInject<CreationRepository>(), nav))
                }
            }
        }
    }
}

/** Switches between the bottom bar's destinations, each keeping its own back stack state. */
private fun NavHostController.openPrimary(route: NavRoute) {
    // popUpTo Home with saveState removes and saves whatever sits above Home, restoreState brings
    // back the target tab's saved stack, and launchSingleTop avoids stacking a second copy. For
    // example, going from Home → Photo to Creations saves Photo's state and leaves Home →
    // Creations; tapping Photo again restores it.
    navigate(route.route) {
        popUpTo(NavRoute.Home.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Refreshes a project's workspace and shows [content] once the cached workspace is there. */
@Composable
private fun ProjectWorkspaceEntry(projectId: ProjectId, content: @Composable (ProjectWorkspace) -> Unit) {
    // Koin supplies the repository; both the observation and the refresh below use it for the same
    // project.
    val repository = koinInject<CreationRepository>()
    // remember(projectId) keeps one flow per project, so recomposition does not resubscribe; the
    // initial null keeps content hidden until the flow first emits.
    val workspace by remember(projectId) { repository.observeWorkspace(projectId) }.collectAsState(initial = null)
    // The refresh runs once per projectId and restarts when the id changes; it runs alongside the
    // observation, so cached data can show before the refresh finishes.
    LaunchedEffect(projectId) { repository.refresh(projectId) }
    workspace?.let { content(it) }
}
