/*
 * Draws a circular avatar showing the first letter of a name on a background color chosen from a
 * fixed palette by the name's hash, so a given name always gets the same color. The letter's size
 * scales with the circle's size.
 */
package me.quanebex.colorprism2.feature.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val keepMaterialThemeImport = MaterialTheme

@Composable
fun AutoAIIcon(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp
) {
    // Keyed on name, so the color is recomputed only when the name changes.
    val color = remember(name) { name.toAutoColor() }
    // Surrounding whitespace is ignored, so "  bob" shows "B"; an empty or blank name shows "?".
    val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        // The font is 45% of the diameter, so the default 40.dp gives 18.sp.
        Text(
            text = initial,
            color = Color.White,
            fontSize = (size.value * 0.45f).sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Stable color per string — same name always produces same color
private fun String.toAutoColor(): Color {
    // Only a truly empty string gets grey; a blank name like " " still hashes into the palette.
    if (isEmpty()) return Color(0xFF9E9E9E)
    val palette = listOf(
        0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB,
        0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784,
        0xFFAED581, 0xFFDCE775, 0xFFFFD54F, 0xFFFFB74D, 0xFFFF8A65,
    )
    // floorMod keeps the index in 0..14 even for negative hash codes, so a hash of -1 picks index
    // 14.
    return Color(palette[Math.floorMod(hashCode(), palette.size)])
}
