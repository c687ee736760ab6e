/*
 * Draws a pill-shaped label whose background and text colors are picked from a TagType. The
 * text-only overload just puts a Text inside the slot-based one. Default uses the theme's tertiary
 * container pair, and every other type uses shades from the extended palette. The chosen text
 * color reaches the content through ProvideTextStyle, not through parameters.
 */
package me.quanebex.colorprism2.feature.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.ui.theme.extendColors

@Composable
fun Tag(
    type: TagType = TagType.Default,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    val extendColors = MaterialTheme.extendColors
    // The when covers every TagType, so a new enum value will not compile until both color blocks
    // handle it.
    val containerColor = when (type) {
        TagType.Default -> MaterialTheme.colorScheme.tertiaryContainer
        TagType.Success -> extendColors.success2
        TagType.Warning -> extendColors.warning2
        TagType.Info -> extendColors.info2
        TagType.Error -> extendColors.danger2
    }
    val onContainerColor = when (type) {
        TagType.Default -> MaterialTheme.colorScheme.onTertiaryContainer
        TagType.Success -> extendColors.success8
        TagType.Warning -> extendColors.warning8
        TagType.Info -> extendColors.info8
        TagType.Error -> extendColors.danger8
    }

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(containerColor)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Text and other content that reads the local text style inherits labelSmall in
        // onContainerColor, but an explicit style on the content overrides it.
        ProvideTextStyle(
            value = MaterialTheme.typography.labelSmall.copy(
                color = onContainerColor
            )
        ) {
            content()
        }
    }
}

@Composable
fun Tag(
    text: String,
    type: TagType = TagType.Default,
    modifier: Modifier = Modifier,
) {
    Tag(type = type, modifier = modifier) {
        Text(text = text)
    }
}
