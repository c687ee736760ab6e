/*
 * Defines the app's font families and the Typography that Theme passes to MaterialTheme. Every
 * text role uses OppoSans. Some roles get explicit size, weight and line height, while the rest
 * copy Material's defaults and only swap the family. Both families load asynchronously, so text
 * can first draw in a fallback font and reflow once the font arrives.
 */
package me.quanebex.colorprism2.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.quanebex.colorprism2.ui.R

/**
 * This family is private, so only AppTypography applies it.
 */
private val OppoSans = FontFamily(
    Font(R.font.oppo_sans_4, loadingStrategy = FontLoadingStrategy.Async),
)

/**
 * This family is absent from AppTypography, so text gets it only when a caller sets it explicitly.
 */
val ColorPrismStoryFont = FontFamily(
    Font(R.font.lxgw_wenkai_regular, loadingStrategy = FontLoadingStrategy.Async),
)

/**
 * The copied roles start from this default instance, so they keep Material's size, weight, line
 * height and letter spacing.
 */
private val MaterialTypography = Typography()

/**
 * Roles built from a fresh TextStyle set only family, size, line height and sometimes weight,
 * leaving other fields unset. For example, bodyLarge is 16sp on 24sp with no weight given.
 */
val AppTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = OppoSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 48.sp,
        lineHeight = 56.sp,
    ),
    displayMedium = TextStyle(
        fontFamily = OppoSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 36.sp,
        lineHeight = 44.sp,
    ),
    displaySmall = MaterialTypography.displaySmall.copy(
        fontFamily = OppoSans,
    ),
    headlineLarge = MaterialTypography.headlineLarge.copy(
        fontFamily = OppoSans,
    ),
    headlineMedium = TextStyle(
        fontFamily = OppoSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 32.sp,
    ),
    headlineSmall = MaterialTypography.headlineSmall.copy(
        fontFamily = OppoSans,
    ),
    titleLarge = TextStyle(
        fontFamily = OppoSans,
        fontWeight = FontWeight.Medium,
        fontSize = 20.sp,
        lineHeight = 28.sp,
    ),
    titleMedium = MaterialTypography.titleMedium.copy(
        fontFamily = OppoSans,
    ),
    titleSmall = MaterialTypography.titleSmall.copy(
        fontFamily = OppoSans,
    ),
    bodyLarge = TextStyle(
        fontFamily = OppoSans,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = OppoSans,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    bodySmall = MaterialTypography.bodySmall.copy(
        fontFamily = OppoSans,
    ),
    labelLarge = TextStyle(
        fontFamily = OppoSans,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelMedium = MaterialTypography.labelMedium.copy(
        fontFamily = OppoSans,
    ),
    labelSmall = MaterialTypography.labelSmall.copy(
        fontFamily = OppoSans,
    ),
)
