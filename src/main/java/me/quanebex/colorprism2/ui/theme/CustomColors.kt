/*
 * Supplies Material 3 color sets for top bars, cards and list items. Each comes from a @Composable
 * getter reading MaterialTheme.colorScheme, so every read follows the current theme and must
 * happen inside composition.
 */
package me.quanebex.colorprism2.ui.theme

import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

object CustomColors {
    val topBarColors: TopAppBarColors
        /**
         * Scrolled and unscrolled states share one color, so the bar keeps its color when content
         * scrolls under it.
         */
        @Composable get() = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
        )

    val cardColors: CardColors
        @Composable get() = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        )

    /**
     * Uses surfaceBright where cardColors uses surfaceContainer, so a card placed on a
     * surfaceContainer background stays distinct. listItemColors uses the same container.
     */
    val cardColorsOnSurfaceContainer: CardColors
        @Composable get() = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceBright
        )

    val listItemColors: ListItemColors
        @Composable get() = ListItemDefaults.colors(
            containerColor = MaterialTheme.colorScheme.surfaceBright
        )
}
