/*
 * Renders a stateless picker for how many scenes to use, where null means the count is left
 * automatic and a number is kept between 1 and 20. It holds no state of its own. Every control
 * reports a new value through onSelect, and the caller must pass it back as selectedCount before
 * the screen changes. Two chips switch between null and a number. While a number is set, minus and
 * plus buttons, a value label and a slider all edit that same value.
 */
package me.quanebex.colorprism2.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 分镜数量选择控件（空值=由助手定）
 */
@Composable
fun SceneCountSelection(
    selectedCount: Int?,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "分镜数量",
            style = MaterialTheme.typography.titleMedium
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilterChip(
                selected = selectedCount == null,
                onClick = { onSelect(null) },
                label = { Text("由助手判断") },
                modifier = Modifier.testTag("scene_count_auto")
            )
            // Tapping this while a count is set keeps that count; switching from automatic starts
            // at 5.
            FilterChip(
                selected = selectedCount != null,
                onClick = { onSelect(selectedCount ?: 5) },
                label = { Text("指定分镜") }
            )
        }
        if (selectedCount != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The enabled checks stop the buttons from emitting values outside 1..20. Minus is
                // disabled at 1 and plus at 20.
                TextButton(
                    onClick = { onSelect(selectedCount - 1) },
                    enabled = selectedCount > 1,
                    modifier = Modifier.testTag("scene_count_decrease"),
                    content = { Text("-") }
                )
                Text(
                    text = "$selectedCount 镜",
                    modifier = Modifier.testTag("scene_count_value")
                )
                TextButton(
                    onClick = { onSelect(selectedCount + 1) },
                    enabled = selectedCount < 20,
                    modifier = Modifier.testTag("scene_count_increase"),
                    content = { Text("+") }
                )
            }
            // steps = 18 puts 18 stops between the two ends, so the slider has 20 positions, one
            // per integer. An in-between drag value is still rounded and clamped, for example 7.6
            // becomes 8.
            Slider(
                value = selectedCount.toFloat(),
                onValueChange = { onSelect(it.roundToInt().coerceIn(1, 20)) },
                valueRange = 1f..20f,
                steps = 18,
                modifier = Modifier.testTag("scene_count_slider")
            )
        }
        // The hint follows the current mode: automatic or a chosen count.
        Text(
            text = if (selectedCount == null) {
                "由助手根据素材安排 1–20 镜。"
            } else {
                "推荐 5 镜。镜数越多，整理草稿通常越久。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
