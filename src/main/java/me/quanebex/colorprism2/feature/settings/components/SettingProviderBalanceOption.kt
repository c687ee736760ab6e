/*
 * Renders a switch and, while it is on, two single-line text fields for an OpenAI provider's
 * balance query. No state is held here: each change builds a new setting with copy and hands it to
 * onEdit, and the controls show whatever setting is passed back in.
 */
package me.quanebex.colorprism2.feature.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.ai.provider.ProviderSetting

/** Edits an OpenAI setting's balance query: on/off, the API path and the result path. */
@Composable
fun SettingProviderBalanceOption(
    providerSetting: ProviderSetting.OpenAI,
    onEdit: (ProviderSetting) -> Unit,
) {
    // Read once per composition, and every callback copies from this snapshot, so a caller that
    // does not feed the edited setting back in leaves the controls showing the old values.
    val option = providerSetting.balanceOption
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("余额查询", modifier = Modifier.weight(1f))
            Switch(
                checked = option.enabled,
                onCheckedChange = { onEdit(providerSetting.copy(balanceOption = option.copy(enabled = it))) },
            )
        }
        // When the switch is off the path fields are hidden, but their values stay in the option
        // and show again once it is switched back on.
        if (option.enabled) {
            OutlinedTextField(
                value = option.apiPath,
                onValueChange = { onEdit(providerSetting.copy(balanceOption = option.copy(apiPath = it))) },
                label = { Text("查询路径") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = option.resultPath,
                onValueChange = { onEdit(providerSetting.copy(balanceOption = option.copy(resultPath = it))) },
                label = { Text("结果路径") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }
}
