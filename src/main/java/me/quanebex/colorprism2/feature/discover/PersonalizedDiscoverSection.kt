/*
 * Draws the personalized discover status block: a button row, then a hint line only when failures
 * exist. It reads the state without changing it and passes taps straight to the caller's
 * callbacks.
 */
package me.quanebex.colorprism2.feature.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.ui.component.PrismTextButton

@Composable
fun PersonalizedDiscoverStatus(
    state: PersonalizedDiscoverState,
    onChoosePhotos: () -> Unit,
    onRefresh: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 8.dp),
    ) {
        // SpaceBetween pushes the two buttons to opposite edges of the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            PrismTextButton(onClick = onChoosePhotos) { Text("照片故事") }
            // Disabling while loading keeps onRefresh from firing again until state.loading turns
            // false, and the label swaps to the busy text meanwhile.
            PrismTextButton(onClick = onRefresh, enabled = !state.loading) {
                Text(if (state.loading) "查询中" else "刷新")
            }
        }
        // Only the failure values are inspected; their keys play no part in choosing the hint.
        if (state.failures.isNotEmpty()) {
            // Expired session or idea rejections get a hint to pick photos again
            val trackingReset = state.failures.values.any {
                // Only Rejected failures with exactly these codes count. For example, one Rejected
                // with code idea_expired selects the first text, while any other failure type or
                // code selects the retry text.
                it is CreationFailure.Rejected && it.code in setOf("session_expired", "idea_expired")
            }
            Text(
                text = if (trackingReset) {
                    "部分故事方向已过期；可以重新选照片，也可刷新查询其他故事。"
                } else {
                    "部分故事暂时查询失败，已保留本机记录，请刷新重试。"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
