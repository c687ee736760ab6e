package me.quanebex.colorprism2.feature.settings.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.quanebex.colorprism2.ui.theme.CustomColors

/**
 * Back-navigation button: a `FilledTonalIconButton` whose container uses
 * the list item container color.
 */
@Composable
fun BackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = "Back",
) {
    // Only the container color is overridden; content and disabled colors keep the filled tonal
    // defaults.
    FilledTonalIconButton(
        onClick = onClick,
        modifier = modifier,
        colors = IconButtonDefaults.filledTonalIconButtonColors(
            // Match the surround containers so the button reads as a
            // surface button, not a call-to-action.
            containerColor = CustomColors.listItemColors.containerColor,
        ),
    ) {
        // The auto-mirrored arrow flips to point right in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = contentDescription,
        )
    }
}
