/*
 * Draws a bottom bar of top-level destinations from a fixed private list and highlights the one
 * whose route string equals currentRoute. The same list also produces the public primaryRoutes
 * set, so adding an entry changes both the bar and that set. A tap only passes the tapped entry's
 * NavRoute to onNavigate. The caller must do the navigation and then pass the new currentRoute
 * back in for the highlight to move.
 */
package me.quanebex.colorprism2.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Explore as RoundedExplore
import androidx.compose.material.icons.rounded.Home as RoundedHome
import androidx.compose.material.icons.rounded.PhotoLibrary as RoundedPhotoLibrary
import androidx.compose.material.icons.rounded.VideoLibrary as RoundedVideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.quanebex.colorprism2.ui.nav.NavRoute

/**
 * List order sets the left-to-right order of the items. All five items share the row width
 * equally.
 */
private val primaryDestinations = listOf(
    PrimaryDestination(NavRoute.Home, "首页", Icons.Outlined.Home, Icons.Rounded.RoundedHome),
    PrimaryDestination(NavRoute.Discover, "发现", Icons.Outlined.Explore, Icons.Rounded.RoundedExplore),
    PrimaryDestination(NavRoute.Creations, "我的创作", Icons.Outlined.VideoLibrary, Icons.Rounded.RoundedVideoLibrary),
    PrimaryDestination(NavRoute.Photo, "相册", Icons.Outlined.PhotoLibrary, Icons.Rounded.RoundedPhotoLibrary),
    PrimaryDestination(NavRoute.Messages, "消息", Icons.Outlined.ChatBubbleOutline, Icons.Rounded.ChatBubble),
)

// Route strings of all top-level destinations shown in the bar.
val primaryRoutes = primaryDestinations.map { it.route.route }.toSet()

/**
 * Selection uses exact string equality, so if currentRoute carries arguments or names a
 * non-primary screen, no item is highlighted and every item uses its outlined icon.
 */
@Composable
fun PrimaryNavigationBar(
    currentRoute: String,
    onNavigate: (NavRoute) -> Unit,
) {
    // navigationBarsPadding comes before the inner padding, so the surface background also fills
    // the system navigation bar inset below the items.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .navigationBarsPadding()
            .padding(horizontal = 7.dp, vertical = 7.dp)
            .testTag("primary_navigation"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each destination works out its own selected flag, so at most one item looks active
        // unless two entries share a route string.
        primaryDestinations.forEach { destination ->
            val selected = currentRoute == destination.route.route
            // Because clip comes before background and clickable, both the highlight and the press
            // ripple are confined to the 13dp rounded shape. The unselected background is surface
            // at alpha 0, which is fully transparent. The inner padding comes after clickable, so
            // the padded area still responds to taps.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (selected) MaterialTheme.colorScheme.surfaceContainer else MaterialTheme.colorScheme.surface.copy(alpha = 0f))
                    .clickable { onNavigate(destination.route) }
                    .testTag("primary_navigation_${destination.route.route}")
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This spacer has zero minimum height but still takes part in spacedBy(2.dp), so
                // it pushes the icon 2dp lower.
                Spacer(Modifier.heightIn(min = 0.dp))
                // The label doubles as the content description for accessibility.
                Icon(
                    imageVector = if (selected) destination.selectedIcon else destination.icon,
                    contentDescription = destination.label,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With maxLines = 1 and the 10sp size, a long label such as 我的创作 is clipped rather
                // than wrapped inside its one-fifth share of the width.
                Text(
                    text = destination.label,
                    color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
