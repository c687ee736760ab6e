/*
 * Builds the app's Material 3 theme by mapping the light and dark palettes onto Material color
 * roles. Theme picks a scheme: a wallpaper-based one on Android 12+ when dynamicColor is set,
 * otherwise the fixed light or dark one. It then provides a matching ExtendColors set through a
 * composition local and wraps content in MaterialTheme with AppTypography.
 * MaterialTheme.extendColors returns the provided set only inside Theme.
 */
package me.quanebex.colorprism2.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * The tertiary roles carry the Action colors, and inversePrimary borrows the dark palette's
 * primary, so inverse surfaces keep a contrasting accent.
 */
private val LightScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = LightOnPrimary,
    primaryContainer = LightPrimaryContainer,
    onPrimaryContainer = LightOnPrimaryContainer,
    inversePrimary = DarkPrimary,
    secondary = LightSecondary,
    onSecondary = LightOnSecondary,
    secondaryContainer = LightSecondaryContainer,
    onSecondaryContainer = LightOnSecondaryContainer,
    tertiary = LightAction,
    onTertiary = LightOnAction,
    tertiaryContainer = LightPanel,
    onTertiaryContainer = LightInk,
    background = LightPage,
    onBackground = LightInk,
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightPanel,
    onSurfaceVariant = LightMuted,
    inverseSurface = LightInk,
    inverseOnSurface = LightPage,
    surfaceTint = LightPrimary,
    error = LightError,
    onError = White,
    errorContainer = LightErrorContainer,
    onErrorContainer = LightOnErrorContainer,
    outline = LightLine,
    outlineVariant = LightDisabled,
    scrim = LightScrim,
    surfaceBright = LightPanel,
    surfaceContainerLowest = LightPanel,
    surfaceContainerLow = LightSurface,
    surfaceContainer = LightSurface,
    surfaceContainerHigh = LightPage,
    surfaceContainerHighest = LightDisabled,
    surfaceDim = LightPage,
)

/**
 * This mirrors LightScheme role for role, with inversePrimary taken from the light palette.
 */
private val DarkScheme = darkColorScheme(
    primary = DarkPrimary,
    onPrimary = DarkOnPrimary,
    primaryContainer = DarkPrimaryContainer,
    onPrimaryContainer = DarkOnPrimaryContainer,
    inversePrimary = LightPrimary,
    secondary = DarkSecondary,
    onSecondary = DarkOnSecondary,
    secondaryContainer = DarkSecondaryContainer,
    onSecondaryContainer = DarkOnSecondaryContainer,
    tertiary = DarkAction,
    onTertiary = DarkOnAction,
    tertiaryContainer = DarkPanel,
    onTertiaryContainer = DarkInk,
    background = DarkPage,
    onBackground = DarkInk,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkPanel,
    onSurfaceVariant = DarkMuted,
    inverseSurface = DarkInk,
    inverseOnSurface = DarkPage,
    surfaceTint = DarkPrimary,
    error = DarkError,
    onError = DarkOnError,
    errorContainer = DarkErrorContainer,
    onErrorContainer = DarkOnErrorContainer,
    outline = DarkLine,
    outlineVariant = DarkRaised,
    scrim = DarkScrim,
    surfaceBright = DarkRaised,
    surfaceContainerLowest = DarkPage,
    surfaceContainerLow = DarkSurface,
    surfaceContainer = DarkPanel,
    surfaceContainerHigh = DarkRaised,
    surfaceContainerHighest = DarkLine,
    surfaceDim = DarkPage,
)

/**
 * The default applies only where no Theme provides a value, so code read outside Theme gets the
 * light set even in dark mode.
 */
val LocalExtendColors = compositionLocalOf { lightExtendColors() }

val MaterialTheme.extendColors: ExtendColors
    @Composable
    get() = LocalExtendColors.current

@Composable
fun Theme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The dynamic branch is tested first; with dynamicColor true on a pre-S device the condition
    // fails and the fixed dark or light scheme is used.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The context is read only in this branch, since only the dynamic schemes need it.
            val context = LocalContext.current
            if (useDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        useDarkTheme -> DarkScheme
        else -> LightScheme
    }

    // This follows useDarkTheme alone, so with dynamic color on the extended colors still come
    // from the fixed palettes, not the wallpaper.
    val extendColors = if (useDarkTheme) darkExtendColors() else lightExtendColors()

    // The provider wraps MaterialTheme so that content sees both the chosen scheme and the
    // matching extended colors.
    CompositionLocalProvider(
        LocalExtendColors provides extendColors,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = AppTypography,
            content = content
        )
    }
}
