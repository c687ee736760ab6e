package me.quanebex.colorprism2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import me.quanebex.colorprism2.ai.provider.ProviderType
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.debug.DebugConfig
import me.quanebex.colorprism2.feature.discover.DiscoverScreen
import me.quanebex.colorprism2.feature.discover.IdeaDetailScreen
import me.quanebex.colorprism2.feature.messages.MessagesScreen
import me.quanebex.colorprism2.feature.settings.ModelProfilePage
import me.quanebex.colorprism2.feature.settings.SettingPage
import me.quanebex.colorprism2.feature.settings.SettingProviderDetailPage
import me.quanebex.colorprism2.feature.settings.SettingProviderPage
import me.quanebex.colorprism2.debug.DebugConfigProvider
import me.quanebex.colorprism2.ui.EntrySplash
import me.quanebex.colorprism2.ui.OpenAlbumStory
import me.quanebex.colorprism2.ui.OpenChat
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
        setContent {
            Theme {
                DebugConfigProvider(koinInject<DebugConfig>()) {
                    var splashDone by rememberSaveable { mutableStateOf(false) }
                    if (splashDone) {
                        ColorPrismApp()
                    } else {
                        EntrySplash(onFinished = { splashDone = true }, modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

@Composable
private fun ColorPrismApp() {
    val nav = rememberNavController()
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        bottomBar = {
            if (currentRoute in primaryRoutes) {
                PrimaryNavigationBar(currentRoute = currentRoute.orEmpty(), onNavigate = { nav.openPrimary(it) })
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            NavHost(navController = nav, startDestination = NavRoute.Home.route) {
                composable(NavRoute.Home.route) {
                    HomeScreen(
                        onOpenIdea = OpenIdeaDetail(nav),
                        onContinueProject = OpenChat(nav),
                        onPickPhotos = { nav.openPrimary(NavRoute.Photo) },
                        onOpenCreations = { nav.openPrimary(NavRoute.Creations) },
                        onOpenDebug = { nav.navigate(NavRoute.Debug.route) },
                        onOpenSettings = { nav.navigate(NavRoute.Settings.route) },
                    )
                }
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
                composable(NavRoute.IdeaDetail.TEMPLATE) { entry ->
                    IdeaDetailScreen(
                        ideaId = IdeaId(entry.arguments?.getString(NavRoute.IdeaDetail.ARG).orEmpty()),
                        onBack = { nav.popBackStack() },
                        onOpenChat = OpenChatFromSelect(nav),
                    )
                }
                composable(NavRoute.Messages.route) {
                    MessagesScreen(onOpenTarget = OpenNotificationTarget(koinInject<CreationRepository>(), nav))
                }
            }
        }
    }
}

/** Switches between the bottom bar's destinations, each keeping its own back stack state. */
private fun NavHostController.openPrimary(route: NavRoute) {
    navigate(route.route) {
        popUpTo(NavRoute.Home.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
