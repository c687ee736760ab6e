/*
 * Lays out a status card as one row: a LightDrop on the left, then a weighted column holding the
 * title, an optional detail line, an optional progress bar and any caller content. compact changes
 * only the drop's size and the vertical padding; all other sizes stay fixed.
 */
package me.quanebex.colorprism2.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A status card: the light drop in the given pose beside a title and a detail line. While
 * [working] is set, an indeterminate bar runs below the text. [compact] draws a smaller drop.
 */
@Composable
fun PrismStatusPanel(
    pose: LightDropPose,
    title: String,
    detail: String,
    working: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = ComposableSingletonsPrismStatusPanelKt.emptyContent,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Vertical padding is 8dp when compact and 13dp otherwise; horizontal padding is 14dp
        // either way.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = if (compact) 8.dp else 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The compact drop is 39 by 36dp, three quarters of the 52 by 48dp full size, so its
            // proportions hold.
            LightDrop(
                pose = pose,
                modifier = if (compact) Modifier.size(width = 39.dp, height = 36.dp) else Modifier.size(width = 52.dp, height = 48.dp),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the text column the width left after the drop and the spacer, so
            // long titles wrap instead of pushing the drop out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                // An empty detail string skips the line, so spacedBy adds no blank gap for it.
                if (detail.isNotEmpty()) {
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (working) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                }
                // Caller content comes last, below the bar, and shares the column's 3dp spacing.
                content()
            }
        }
    }
}
