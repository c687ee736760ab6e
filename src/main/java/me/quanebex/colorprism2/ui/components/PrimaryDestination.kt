/*
 * Holds one entry for the primary navigation bar, pairing a route with its label and its
 * unselected and selected icons.
 */
package me.quanebex.colorprism2.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import me.quanebex.colorprism2.ui.nav.NavRoute

internal data class PrimaryDestination(
    val route: NavRoute,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
)
