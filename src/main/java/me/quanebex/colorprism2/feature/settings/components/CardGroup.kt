/*
 * Draws a settings section as a primary-coloured label above a full-width card, whose body is a
 * Column built from the caller's content so the rows stack vertically inside one card.
 */
package me.quanebex.colorprism2.feature.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A titled card that groups settings rows. */
@Composable
fun CardGroup(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 16dp horizontal padding applies to the label and the card alike, so both share one left
    // edge before the label's own 8dp inset.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
        )
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(content = content)
        }
    }
}
