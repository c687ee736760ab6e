/*
 * Defines the app's fixed light and dark colors as constants, many of them aliases of an earlier
 * value, so a change to one value carries down its chain. It also has two functions that each
 * build a new ExtendColors with ten-step danger, warning, success, info and gray ramps. In the
 * light set, step 1 is the palest and step 10 the deepest; the dark set runs the other way.
 */
package me.quanebex.colorprism2.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The Long constructor reads each hex literal as 0xAARRGGBB, so a leading FF means fully opaque.
 */
val White = Color(0xFFFFFFFF)
val LightPage = Color(0xFFF2F2F7)
val LightSurface = Color(0xFFF8F8FA)
val LightPanel = White
val LightDisabled = Color(0xFFE5E5EA)
val LightInk = Color(0xFF1C1C1E)
val LightOnSurface = LightInk
val LightMuted = Color(0xFF6E6E73)
val LightLine = Color(0xFFD1D1D6)

val LightPrimary = Color(0xFF007AFF)
/**
 * LightOnPrimary starts an alias chain: LightOnSecondary and LightOnAction below resolve to it
 * and, through LightPanel, to White, so editing White recolors every one of them.
 */
val LightOnPrimary = LightPanel
val LightPrimaryContainer = Color(0xFFEAF3FF)
val LightOnPrimaryContainer = LightOnSurface
val LightSecondary = LightMuted
val LightOnSecondary = LightOnPrimary
val LightSecondaryContainer = LightPage
val LightOnSecondaryContainer = LightOnPrimaryContainer
/**
 * Resolves through LightOnSecondaryContainer, LightOnPrimaryContainer and LightOnSurface to
 * LightInk, so any edit along that chain also moves the action color.
 */
val LightAction = LightOnSecondaryContainer
val LightOnAction = LightOnSecondary
val LightError = Color(0xFFFF3B30)
val LightErrorContainer = Color(0xFFFFEEEC)
val LightOnErrorContainer = Color(0xFF5E1410)
/**
 * The alpha byte 0x66 is 102 of 255, about 40% black; DarkScrim uses 0x99, 153 of 255, about 60%.
 */
val LightScrim = Color(0x66000000)

val DarkPage = Color(0xFF0B0B0F)
val DarkSurface = Color(0xFF141416)
val DarkPanel = Color(0xFF1C1C1E)
val DarkRaised = Color(0xFF2C2C2E)
val DarkLine = Color(0xFF38383A)
val DarkInk = Color(0xFFF5F5F7)
val DarkOnSurface = DarkInk
val DarkMuted = Color(0xFF98989D)

val DarkPrimary = Color(0xFF64D2FF)
/**
 * Reuses DarkPage, so content drawn on the primary color matches the dark page background.
 */
val DarkOnPrimary = DarkPage
val DarkPrimaryContainer = Color(0xFF193342)
val DarkOnPrimaryContainer = DarkOnSurface
val DarkSecondary = DarkMuted
val DarkOnSecondary = DarkPanel
val DarkSecondaryContainer = DarkRaised
val DarkOnSecondaryContainer = DarkOnPrimaryContainer
/**
 * DarkAction resolves through the alias chain to DarkInk, while DarkOnAction is DarkPanel, so the
 * pair swaps ink and panel.
 */
val DarkAction = DarkOnSecondaryContainer
val DarkOnAction = DarkPanel
val DarkError = Color(0xFFFF453A)
/**
 * Borrows from the light set: LightOnAction resolves to White, so this dark value follows any edit
 * to the light chain above.
 */
val DarkOnError = LightOnAction
val DarkErrorContainer = Color(0xFF5E1410)
val DarkOnErrorContainer = Color(0xFFFFDAD6)
val DarkScrim = Color(0x99000000)

val BrandAccent = Color(0xFFFFB300)
val BrandAccentDim = Color(0xFF7A5500)

/**
 * Each call builds a new ExtendColors. The Int constructor takes red, green and blue in 0..255
 * with full alpha.
 */
fun lightExtendColors() = ExtendColors(
    danger1 = Color(255, 236, 232),
    danger2 = Color(253, 205, 197),
    danger3 = Color(251, 172, 163),
    danger4 = Color(249, 137, 129),
    danger5 = Color(247, 101, 96),
    danger6 = Color(245, 63, 63),
    danger7 = Color(203, 39, 45),
    danger8 = Color(161, 21, 30),
    danger9 = Color(119, 8, 19),
    danger10 = Color(77, 0, 10),
    warning1 = Color(255, 247, 232),
    warning2 = Color(255, 228, 186),
    warning3 = Color(255, 207, 139),
    warning4 = Color(255, 182, 93),
    warning5 = Color(255, 154, 46),
    warning6 = Color(255, 125, 0),
    warning7 = Color(210, 95, 0),
    warning8 = Color(166, 69, 0),
    warning9 = Color(121, 46, 0),
    warning10 = Color(77, 27, 0),
    success1 = Color(232, 255, 234),
    success2 = Color(175, 240, 181),
    success3 = Color(123, 225, 136),
    success4 = Color(76, 210, 99),
    success5 = Color(35, 195, 67),
    success6 = Color(0, 180, 42),
    success7 = Color(0, 154, 41),
    success8 = Color(0, 128, 38),
    success9 = Color(0, 102, 34),
    success10 = Color(0, 77, 28),
    info1 = Color(232, 247, 255),
    info2 = Color(195, 231, 254),
    info3 = Color(159, 212, 253),
    info4 = Color(123, 192, 252),
    info5 = Color(87, 169, 251),
    info6 = Color(52, 145, 250),
    info7 = Color(32, 108, 207),
    info8 = Color(17, 75, 163),
    info9 = Color(6, 48, 120),
    info10 = Color(0, 26, 77),
    gray1 = Color(247, 248, 250),
    gray2 = Color(242, 243, 245),
    gray3 = Color(229, 230, 235),
    gray4 = Color(201, 205, 212),
    gray5 = Color(169, 174, 184),
    gray6 = Color(134, 144, 156),
    gray7 = Color(107, 119, 133),
    gray8 = Color(78, 89, 105),
    gray9 = Color(39, 46, 59),
    gray10 = Color(29, 33, 41),
)

/**
 * Reverses the light ramps. For danger, warning, success and info, step 1 here equals light step
 * 10, for example info1 (0, 26, 77). Middle and light steps are retuned rather than copied, and
 * the grays keep their three channels nearly equal, unlike the light grays where blue runs
 * highest.
 */
fun darkExtendColors() = ExtendColors(
    danger1 = Color(77, 0, 10),
    danger2 = Color(119, 6, 17),
    danger3 = Color(161, 22, 31),
    danger4 = Color(203, 46, 52),
    danger5 = Color(245, 78, 78),
    danger6 = Color(247, 105, 101),
    danger7 = Color(249, 141, 134),
    danger8 = Color(251, 176, 167),
    danger9 = Color(253, 209, 202),
    danger10 = Color(255, 240, 236),
    warning1 = Color(77, 27, 0),
    warning2 = Color(121, 48, 4),
    warning3 = Color(166, 75, 10),
    warning4 = Color(210, 105, 19),
    warning5 = Color(255, 141, 31),
    warning6 = Color(255, 150, 38),
    warning7 = Color(255, 179, 87),
    warning8 = Color(255, 205, 135),
    warning9 = Color(255, 227, 184),
    warning10 = Color(255, 247, 232),
    success1 = Color(0, 77, 28),
    success2 = Color(4, 102, 37),
    success3 = Color(10, 128, 45),
    success4 = Color(18, 154, 55),
    success5 = Color(29, 180, 64),
    success6 = Color(39, 195, 70),
    success7 = Color(80, 210, 102),
    success8 = Color(126, 225, 139),
    success9 = Color(178, 240, 183),
    success10 = Color(235, 255, 236),
    info1 = Color(0, 26, 77),
    info2 = Color(5, 47, 120),
    info3 = Color(19, 76, 163),
    info4 = Color(41, 113, 207),
    info5 = Color(70, 154, 250),
    info6 = Color(90, 170, 251),
    info7 = Color(125, 193, 252),
    info8 = Color(161, 213, 253),
    info9 = Color(198, 232, 254),
    info10 = Color(234, 248, 255),
    gray1 = Color(23, 23, 26),
    gray2 = Color(46, 46, 48),
    gray3 = Color(72, 72, 73),
    gray4 = Color(95, 95, 96),
    gray5 = Color(120, 120, 122),
    gray6 = Color(146, 146, 147),
    gray7 = Color(171, 171, 172),
    gray8 = Color(197, 197, 197),
    gray9 = Color(223, 223, 223),
    gray10 = Color(246, 246, 246),
)
