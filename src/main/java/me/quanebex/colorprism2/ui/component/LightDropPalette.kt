/*
 * Groups five related colors (body, facet, outline, face and shadow) into one palette value.
 */
package me.quanebex.colorprism2.ui.component

import androidx.compose.ui.graphics.Color

internal data class LightDropPalette(
    val body: Color,
    val facet: Color,
    val outline: Color,
    val face: Color,
    val shadow: Color,
)
