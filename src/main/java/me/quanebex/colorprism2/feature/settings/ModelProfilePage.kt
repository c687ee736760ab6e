/*
 * Renders a settings screen for one model profile per role, driven entirely by the view model's
 * state of role, busy flag, message, loaded profile and editable form. Each input keeps the user's
 * pending text in the form, while its placeholder shows the value now in effect from the profile.
 * Every edit goes back through vm.edit as a copied form, and loading, saving and testing are
 * handed to the view model. A field listed in form.resetFields is disabled and marked to return to
 * its default. A local flag guards a restore-all dialog that marks every field for reset at once.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import me.quanebex.colorprism2.creation.api.ModelProfileField
import me.quanebex.colorprism2.creation.api.ModelProfileRole
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry composable for the page. onBack is only wired to the top bar's navigation icon, and the
 * view model is resolved through Koin unless a caller passes one in.
 */
@Composable
fun ModelProfilePage(
  onBack: () -> Unit,
  vm: ModelProfileViewModel = koinViewModel(),
) {
  // Collection pauses while the lifecycle is below STARTED, and every recomposition reads the
  // latest state, so nothing below caches view model data.
  val state by vm.state.collectAsStateWithLifecycle()
  val profile = state.profile
  val form = state.form
  // Kept with remember rather than rememberSaveable, so an open dialog closes after a
  // configuration change.
  var showDialog by remember { mutableStateOf(false) }
  Scaffold(
    topBar = {
      TopAppBar(
        title = { ComposableSingletonsModelProfilePageKt.topBarTitle(currentComposer, 0) },
        navigationIcon = {
          IconButton(onBack) { ComposableSingletonsModelProfilePageKt.backIcon(currentComposer, 0) }
        },
      )
    },
  ) { padding ->
    Column(
      Modifier
        .padding(padding)
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
        "仅影响本设备发起的后续任务。未填写的字段保留当前配置，首次使用默认配置。创作记录和视频继续共享。",
        style = MaterialTheme.typography.bodyMedium,
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // One chip is shown per role. Tapping the already selected role does nothing, so it never
        // reloads or discards the form, and all chips are disabled while busy to avoid overlapping
        // loads.
        ModelProfileRole.entries.forEach { role ->
          FilterChip(
            selected = state.role == role,
            onClick = { if (state.role != role) vm.load(role) },
            enabled = !state.busy,
            label = {
              Text(if (role == ModelProfileRole.DIRECTOR) {
                "导演 / 聊天"
              } else {
                "视频生成"
              })
            },
          )
        }
      }
      if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
      state.message?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      }
      // With no profile present, only a reload button is shown, and it reloads whichever role is
      // currently selected.
      if (profile == null) {
        OutlinedButton(onClick = { vm.load(state.role) }, enabled = !state.busy) { ComposableSingletonsModelProfilePageKt.reloadButtonContent(this) }
      } else {
        Text(
          if (state.role == ModelProfileRole.DIRECTOR) {
            "OpenAI 兼容协议 · 支持工具和流式返回"
          } else {
            "H3 兼容视频协议 · 非聊天接口"
          },
          style = MaterialTheme.typography.labelLarge,
        )
        // Example: with two overridden fields the suffix reads the "overridden 2 items" text, and
        // with an empty list it shows the default-configuration label.
        Text(
          "当前生效：${profile.model} · ${
            if (profile.overriddenFields.isEmpty()) "默认配置" else "本设备已覆盖 ${profile.overriddenFields.size} 项"
          }",
          style = MaterialTheme.typography.bodySmall,
        )
        // Typing replaces only baseUrl in a copy of the form, and the profile's effective value
        // appears only as the placeholder.
        ProfileField("Base URL", form.baseUrl, profile.baseUrl, ModelProfileField.BASE_URL, state) {
          vm.edit(form.copy(baseUrl = it))
        }
        Text(
          "更换服务地址后，请填写对应服务的 API Key；系统默认密钥只用于原服务。",
          style = MaterialTheme.typography.bodySmall,
        )
        // The lambda receives the form with resetFields already toggled and also clears baseUrl,
        // so both marking and unmarking discard any typed URL.
        ResetField(ModelProfileField.BASE_URL, form, state.busy) {
          vm.edit(it.copy(baseUrl = ""))
        }
        ProfileField("模型名称", form.model, profile.model, ModelProfileField.MODEL, state) {
          vm.edit(form.copy(model = it))
        }
        ResetField(ModelProfileField.MODEL, form, state.busy) {
          vm.edit(it.copy(model = ""))
        }
        // Not built with ProfileField because the key is masked and never echoed back; its
        // placeholder depends on apiKeyConfigured instead of showing a current value.
        OutlinedTextField(
          value = form.apiKey,
          onValueChange = { vm.edit(form.copy(apiKey = it)) },
          modifier = Modifier.fillMaxWidth(),
          enabled = !state.busy && ModelProfileField.API_KEY !in form.resetFields,
          label = { ComposableSingletonsModelProfilePageKt.apiKeyFieldLabel(currentComposer, 0) },
          placeholder = {
            Text(
              if (profile.apiKeyConfigured) "已配置，留空保留；密钥不回显"
              else "留空使用默认密钥"
            )
          },
          visualTransformation = PasswordVisualTransformation(),
          singleLine = true,
        )
        ResetField(ModelProfileField.API_KEY, form, state.busy) {
          vm.edit(it.copy(apiKey = ""))
        }
        Text("可选参数（留空保留）", style = MaterialTheme.typography.titleSmall)
        // temperature and max_tokens exist only for the director role, while timeout_seconds below
        // is shown for both roles.
        if (state.role == ModelProfileRole.DIRECTOR) {
          // All parameter inputs share ModelProfileField.PARAMETERS, so one reset toggle disables
          // them together.
          ProfileField(
            "temperature（0–2）",
            form.temperature,
            profile.parameters.temperature?.toString().orEmpty(),
            ModelProfileField.PARAMETERS,
            state,
          ) { vm.edit(form.copy(temperature = it)) }
          ProfileField(
            "max_tokens（正整数）",
            form.maxTokens,
            profile.parameters.maxTokens?.toString().orEmpty(),
            ModelProfileField.PARAMETERS,
            state,
          ) { vm.edit(form.copy(maxTokens = it)) }
        }
        ProfileField(
          "timeout_seconds（正数）",
          form.timeoutSeconds,
          profile.parameters.timeoutSeconds?.toString().orEmpty(),
          ModelProfileField.PARAMETERS,
          state,
        ) { vm.edit(form.copy(timeoutSeconds = it)) }
        // Clears all three parameter strings, including the director-only ones when the video role
        // is shown.
        ResetField(ModelProfileField.PARAMETERS, form, state.busy) {
          vm.edit(it.copy(temperature = "", maxTokens = "", timeoutSeconds = ""))
        }
        // Save and test take no arguments, so the view model acts on its own held form and role,
        // not on values captured here.
        Button(onClick = vm::save, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { ComposableSingletonsModelProfilePageKt.saveButtonContent(this) }
        OutlinedButton(onClick = vm::test, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
          Text(
            if (state.role == ModelProfileRole.DIRECTOR) {
              "测试工具与流式返回"
            } else {
              "检查视频配置（不生成视频）"
            },
          )
        }
        Text(
          if (state.role == ModelProfileRole.DIRECTOR) {
            "测试会调用已保存的导演模型，产生少量文本调用费用。"
          } else {
            "此项仅检查配置格式，不验证实际视频生成或余额。"
          },
          style = MaterialTheme.typography.bodySmall,
        )
        // Only opens the confirmation dialog; nothing changes until the user confirms.
        TextButton(onClick = { showDialog = true }, enabled = !state.busy) { ComposableSingletonsModelProfilePageKt.restoreDefaultsButtonContent(this) }
      }
      Spacer(Modifier.height(12.dp))
    }
  }
  // Drawn outside the Scaffold so the dialog overlays the whole page.
  if (showDialog) {
    AlertDialog(
      onDismissRequest = { showDialog = false },
      confirmButton = {
        TextButton(onClick = {
          // Mark every field for reset to the default configuration
          vm.edit(ModelProfileForm(resetFields = ModelProfileField.entries.toSet()))
          showDialog = false
        }) { ComposableSingletonsModelProfilePageKt.confirmRestoreButtonContent(this) }
      },
      dismissButton = {
        TextButton(onClick = { showDialog = false }) { ComposableSingletonsModelProfilePageKt.cancelRestoreButtonContent(this) }
      },
      title = { ComposableSingletonsModelProfilePageKt.restoreDialogTitle(currentComposer, 0) },
      text = { ComposableSingletonsModelProfilePageKt.restoreDialogText(currentComposer, 0) },
    )
  }
}

/**
 * Text field for one overridable value. It is disabled while busy or while its field is marked for
 * reset, and it shows the current effective value as a placeholder, or "未设置" when that value is
 * empty.
 */
@Composable
private fun ProfileField(
  label: String, value: String, current: String, field: ModelProfileField,
  state: ModelProfileEditorState, onChange: (String) -> Unit,
) = OutlinedTextField(
  value, onChange, Modifier.fillMaxWidth(), enabled = !state.busy && field !in state.form.resetFields,
  label = { Text(label) }, placeholder = { Text(current.ifEmpty { "未设置" }) }, singleLine = true,
)

/**
 * Toggle button that adds the field to or removes it from resetFields, and its label reflects the
 * result. Example: with resetFields {MODEL}, tapping the MODEL button yields {}, and tapping the
 * BASE_URL button yields {MODEL, BASE_URL}.
 */
@Composable
private fun ResetField(field: ModelProfileField, form: ModelProfileForm, busy: Boolean, change: (ModelProfileForm) -> Unit) {
  // Read once per composition, so the click handler works on the form as it stood when this button
  // was last composed.
  val contains = field in form.resetFields
  TextButton(
    onClick = {
      change(form.copy(resetFields = if (contains) form.resetFields - field else form.resetFields + field))
    },
    enabled = !busy,
  ) {
    Text(if (contains) "已选恢复默认 · 点击取消" else "此项恢复默认")
  }
}
