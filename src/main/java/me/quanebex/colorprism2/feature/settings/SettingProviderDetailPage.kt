/*
 * Shows and edits one AI provider setting in a two-page pager. The setting is looked up in the
 * view model's provider list, or built from a requested type, and copied into a local draft. The
 * config page edits the connection fields, and the models page edits the model list through an
 * editor dialog. Both pages hand a whole new ProviderSetting back through onSettingChanged.
 * Nothing reaches the view model until the save button calls upsertProvider or the delete dialog
 * calls deleteProvider, and both then call onSaved. copyWith at the end lets the pages replace
 * fields in any of the four provider subtypes.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.ai.provider.Modality
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.ModelAbility
import me.quanebex.colorprism2.ai.provider.ModelType
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.ProviderType
import me.quanebex.colorprism2.feature.settings.components.AutoAIIcon
import me.quanebex.colorprism2.feature.settings.components.BackButton
import me.quanebex.colorprism2.feature.settings.components.ProviderConfigure
import me.quanebex.colorprism2.feature.settings.components.ProviderConnectionTester
import me.quanebex.colorprism2.feature.settings.components.SettingProviderBalanceOption
import me.quanebex.colorprism2.feature.settings.components.isUsingDefaultBaseUrl
import me.quanebex.colorprism2.feature.settings.components.resetBaseUrlToDefault
import me.quanebex.colorprism2.ui.theme.CustomColors

/**
 * Per-provider detail screen:
 *  - Header: provider icon + name.
 *  - Pager with two pages: config (credentials + connection test + save/delete) and models list,
 *    switched through a bottom NavigationBar.
 */
@Composable
fun SettingProviderDetailPage(
    providerId: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    requestedNewType: ProviderType? = null,
    vm: SettingViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the screen's lifecycle is at least STARTED,
    // so the list can lag while the screen is in the background.
    val providers by vm.providers.collectAsStateWithLifecycle()
    // The snackbar host state and the coroutine scope live as long as this composition. Click
    // handlers launch suspend work such as the share snackbar and pager animations on that scope,
    // because they cannot suspend themselves.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Resolve the stored setting. For "new" mode, seed one from the requested ProviderType.
    val sourceSetting = remember(providerId, providers, requestedNewType) {
        // Lookup by id wins over the requested type. If a stored provider already has this id, it
        // is edited even when requestedNewType is set.
        providers.firstOrNull { it.id == providerId }
            ?: requestedNewType?.newSetting()
            // Fallback keeps the variable non-null in case the screen was opened with an invalid id.
            ?: ProviderType.OpenAI.newSetting()
    }

    // If we land here with no valid target, bounce back immediately.
    LaunchedEffect(sourceSetting.id, requestedNewType) {
        // Leaves only when the resolved id is blank and no new type was requested. In new mode a
        // blank id is allowed because the draft has not been stored yet. It checks the stored
        // list, whose first value arrives after the screen is first drawn.
        if (sourceSetting.id.isBlank() && requestedNewType == null && vm.storedProviders().none { it.id == providerId }) onBack()
    }

    // Local draft — config changes go here and only flush to the store on explicit save.
    var draftSetting by remember(sourceSetting) { mutableStateOf(sourceSetting) }
    // Only this flag opens the delete dialog, so deleteProvider runs only after the dialog is
    // confirmed.
    var pendingDelete by remember { mutableStateOf(false) }

    // The page count of 2 must match the two branches of the when inside HorizontalPager. Pages 0
    // and 1 are the only ones rendered.
    val pagerState = rememberPagerState(pageCount = { 2 })

    // The top and bottom bars come from the Scaffold slots. contentPadding is applied to the pager
    // so the pages are not drawn under either bar.
    Scaffold(
        topBar = {
            TopAppBar(
                colors = CustomColors.topBarColors,
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The icon and title read the draft, not the stored setting, so a name
                        // typed on the config page shows here before it is saved.
                        AutoAIIcon(name = draftSetting.name, modifier = Modifier.size(22.dp))
                        Text(
                            text = draftSetting.name.ifBlank { "(未命名)" },
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                },
                navigationIcon = { BackButton(onClick = onBack) },
                actions = {
                    IconButton(onClick = {
                        scope.launch { showShareSnackbar(snackbar) }
                    }) { Icon(Icons.Outlined.Share, contentDescription = "分享") }
                },
            )
        },
        bottomBar = {
            NavigationBar(containerColor = CustomColors.cardColorsOnSurfaceContainer.containerColor) {
                // Selection is derived from pagerState.currentPage rather than held separately, so
                // swiping the pager also moves the highlighted bar item.
                NavigationBarItem(
                    selected = pagerState.currentPage == 0,
                    onClick = { scope.launch { animateToFirstPage(pagerState) } },
                    icon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
                    label = { Text("配置") },
                )
                // Same pattern as the first item. The index 1 here must stay in step with the
                // ModelsPage branch of the pager.
                NavigationBarItem(
                    selected = pagerState.currentPage == 1,
                    onClick = { scope.launch { animateToSecondPage(pagerState) } },
                    icon = { Icon(Icons.Outlined.ViewList, contentDescription = null) },
                    label = { Text("模型") },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = CustomColors.topBarColors.containerColor,
    ) { contentPadding ->
        HorizontalPager(
            modifier = Modifier.padding(contentPadding),
            state = pagerState,
        ) { page ->
            when (page) {
                // Both pages read and write the same draftSetting. Save therefore stores
                // model-list edits made on the models page as well, and upsertProvider gets the
                // whole draft.
                0 -> ConfigPage(
                    setting = draftSetting,
                    onSettingChanged = { draftSetting = it },
                    onSave = {
                        vm.upsertProvider(draftSetting)
                        onSaved()
                    },
                    onDeleteRequested = { pendingDelete = true },
                )

                // The models page has no save button of its own, so its edits persist only through
                // the config page's save.
                1 -> ModelsPage(
                    setting = draftSetting,
                    onSettingChanged = { draftSetting = it },
                )
            }
        }
    }

    // Confirmation dialog for destructive delete.
    if (pendingDelete) {
        // The dialog is placed after the Scaffold and shows over it. Delete uses the draft's id,
        // and the model count in the message comes from the draft, so it includes unsaved
        // additions or removals. onSaved is called after deletion just as after saving.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { pendingDelete = false },
            title = { Text("删除提供商？") },
            text = { Text("此操作不可撤销 — 已配置的 ${draftSetting.models.size} 个模型也会丢失。") },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    vm.deleteProvider(draftSetting.id)
                    pendingDelete = false
                    onSaved()
                }) { Text("删除") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { pendingDelete = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Stateless form: it owns no copy of the setting. Every edit is pushed up as a new
 * ProviderSetting, and the parent's draft feeds it back as setting.
 */
@Composable
private fun ConfigPage(
    setting: ProviderSetting,
    onSettingChanged: (ProviderSetting) -> Unit,
    onSave: () -> Unit,
    onDeleteRequested: () -> Unit,
) {
    // imePadding comes before verticalScroll, so the scroll area shrinks above the keyboard and
    // lower fields can still be scrolled into view. The padding comes after the scroll, so it sits
    // inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ProviderConfigure gets the current draft and reports edits through onEdit, which
        // replaces the parent's draft wholesale.
        ProviderConfigure(
            provider = setting,
            onEdit = onSettingChanged,
        )

        // Optional balance option for OpenAI.
        if (setting is ProviderSetting.OpenAI) {
            // Smart-cast to ProviderSetting.OpenAI. Any edit made here still goes through the same
            // onSettingChanged path.
            SettingProviderBalanceOption(
                providerSetting = setting,
                onEdit = onSettingChanged,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tester receives the draft, so a connection test uses unsaved credentials and
            // base URL as currently typed.
            ProviderConnectionTester(provider = setting)
            // The weighted spacer takes all free width, pushing the delete, restore and save
            // buttons to the row's end.
            Spacer(Modifier.weight(1f))
            // Built-in providers get no delete button, so only user-added providers can reach the
            // delete dialog from this page.
            if (!setting.builtIn) {
                IconButton(onClick = onDeleteRequested) { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
            }
            // Enabled only when the base URL differs from the default. Pressing it writes the
            // reset copy into the draft only, so Save is still needed to persist it.
            IconButton(
                enabled = !setting.isUsingDefaultBaseUrl(),
                onClick = { onSettingChanged(setting.resetBaseUrlToDefault()) },
            ) { Icon(Icons.Outlined.Restore, contentDescription = "恢复默认地址") }
            // Save does no validation here; whatever the draft holds is passed on to
            // upsertProvider.
            Button(onClick = onSave) { Text("保存") }
        }
    }
}

@Composable
private fun ModelsPage(
    setting: ProviderSetting,
    onSettingChanged: (ProviderSetting) -> Unit,
) {
    // A null value means the editor dialog is closed. A non-null value is the model being edited,
    // or a fresh Model with empty id and name when adding.
    var editingModel by remember { mutableStateOf<Model?>(null) }

    // The list fills the page. The dialog is composed after the Box, outside the list, so it is
    // not tied to any list item.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // When there are no models, a placeholder line is shown, but the add row further down
            // is still always appended.
            if (setting.models.isEmpty()) {
                item {
                    Text("还没有模型", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // Item keys are the modelId, falling back to the model's hashCode as a string when
                // the id is blank. onRemove drops every entry with the same modelId. For example,
                // with models a, b, b, removing either b leaves only a.
                items(setting.models, key = { it.modelId.ifBlank { it.hashCode().toString() } }) { item ->
                    ModelRow(
                        model = item,
                        onEdit = { editingModel = item },
                        onRemove = {
                            val next = setting.models.filterNot { it.modelId == item.modelId }
                            onSettingChanged(setting.copyWith(models = next))
                        },
                    )
                }
            }

            // The add row sits in its own item after the models, so it is always the last row,
            // whether or not the list is empty.
            item {
                // Opening the editor with a Model whose modelId is blank also makes the dialog
                // choose its add title instead of the edit title.
                AddModelRow(onClick = { editingModel = Model(modelId = "", displayName = "") })
            }
        }
    }

    // Example of the confirm merge: with models a, b, c, editing b and renaming its id to c finds
    // b at index 1. It writes the edited model there, giving a, c(new), c(old). filterIndexed then
    // keeps index 1 and drops the old c, leaving a, c(new). The dialog closes only after
    // onSettingChanged.
    editingModel?.let { current ->
        ModelEditorDialog(
            model = current,
            onDismiss = { editingModel = null },
            onConfirm = { updated ->
                val replaced = setting.models.indexOfFirst { it.modelId == current.modelId }
                val nextModels = if (replaced >= 0) {
                    // The list is copied before the slot is overwritten, so the current setting's
                    // list is never mutated in place. The match uses the model's id from before
                    // the edit, so renaming an id replaces the entry instead of adding a second
                    // one. Any other entry already using the new id is dropped.
                    setting.models.toMutableList().also { it[replaced] = updated }
                        .filterIndexed { i, m -> i == replaced || m.modelId != updated.modelId }
                } else {
                    // No entry had the original id, so the model is appended after dropping any
                    // entry that already uses the new id. A new model starts
                    // with a blank id, so it is appended unless an existing entry also has a blank
                    // id, in which case that entry is replaced.
                    setting.models.filterNot { it.modelId == updated.modelId } + updated
                }
                onSettingChanged(setting.copyWith(models = nextModels))
                editingModel = null
            },
        )
    }
}

/**
 * Pure display row. Tapping the card runs onEdit, and the trailing icon runs onRemove. The caller
 * decides what either action changes.
 */
@Composable
internal fun ModelRow(
    model: Model,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    // The whole card is clickable for editing. The delete IconButton inside handles its own click.
    Card(
        onClick = onEdit,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon name falls back to modelId when displayName is blank, so even unnamed
            // models get an icon.
            AutoAIIcon(name = model.displayName.ifBlank { model.modelId }, modifier = Modifier.size(36.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                // The title falls back from displayName to modelId, then to a fixed placeholder
                // when both are blank.
                Text(
                    text = model.displayName.ifBlank { model.modelId.ifBlank { "(未命名模型)" } },
                    style = MaterialTheme.typography.titleSmall,
                )
                // Example subtitle: input modalities TEXT and IMAGE with output TEXT give "text,
                // image→text", after the id and the lowercased enum name of the type. joinToString
                // uses its default ", " separator.
                val type = model.type.name.lowercase()
                val inputs = model.inputModalities.joinToString { it.name.lowercase() }
                val outputs = model.outputModalities.joinToString { it.name.lowercase() }
                Text(
                    text = "${model.modelId} · $type · $inputs→$outputs",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // No confirmation here: onRemove changes the draft at once, and the change is lost
            // unless the provider is saved.
            IconButton(onClick = onRemove) { Icon(Icons.Outlined.Delete, contentDescription = "删除模型") }
        }
    }
}

@Composable
private fun AddModelRow(onClick: () -> Unit) {
    // The add row uses a lower surface container color than ModelRow's surfaceContainerHigh, which
    // sets it apart from model entries.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has no content description because the text next to it already labels the
            // row.
            Icon(Icons.Outlined.Add, contentDescription = null)
            Text("添加模型")
        }
    }
}

/**
 * Editor for a Model record: id, display name, type, and switches for image input/output,
 * tool calling and reasoning.
 */
@Composable
private fun ModelEditorDialog(
    model: Model,
    onDismiss: () -> Unit,
    onConfirm: (Model) -> Unit,
) {
    // Every field state is keyed on model, so passing a different model resets all inputs to its
    // values instead of keeping the previous edits.
    var modelId by remember(model) { mutableStateOf(model.modelId) }
    var displayName by remember(model) { mutableStateOf(model.displayName) }
    var modelType by remember(model) { mutableStateOf(model.type) }
    // The switches show only whether IMAGE is present in the input list, the output list, or the
    // abilities. Confirm rebuilds these lists from the switches alone.
    var hasImageInput by remember(model) { mutableStateOf(model.inputModalities.contains(Modality.IMAGE)) }
    var hasImageOutput by remember(model) { mutableStateOf(model.outputModalities.contains(Modality.IMAGE)) }
    var hasTool by remember(model) { mutableStateOf(model.abilities.contains(ModelAbility.TOOL)) }
    var hasReasoning by remember(model) { mutableStateOf(model.abilities.contains(ModelAbility.REASONING)) }

    // The title uses the original model's id, not the typed one, so it stays "add" for a new model
    // even after an id is typed.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (model.modelId.isBlank()) "添加模型" else "编辑模型") },
        confirmButton = {
            androidx.compose.material3.TextButton(
                enabled = modelId.isNotBlank(),
                onClick = {
                    val inputs = buildList {
                        // TEXT is always added first, so confirmed input and output lists always
                        // hold TEXT, then IMAGE only when its switch is on. No other modality
                        // survives an edit.
                        add(Modality.TEXT)
                        if (hasImageInput) add(Modality.IMAGE)
                    }
                    val outputs = buildList {
                        add(Modality.TEXT)
                        if (hasImageOutput) add(Modality.IMAGE)
                    }
                    val abilities = buildList {
                        // Abilities come only from the two switches. Any other ability the
                        // original model had is not carried over.
                        if (hasTool) add(ModelAbility.TOOL)
                        if (hasReasoning) add(ModelAbility.REASONING)
                    }
                    onConfirm(
                        Model(
                            modelId = modelId.trim(),
                            displayName = displayName.trim().ifBlank { modelId.trim() },
                            type = modelType,
                            inputModalities = inputs,
                            outputModalities = outputs,
                            abilities = abilities,
                        )
                    )
                },
            ) { Text("确定") }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) { Text("取消") }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The confirm button is enabled only when this field is not blank. Because it is
                // trimmed on confirm, a stored modelId is never empty or only whitespace.
                OutlinedTextField(
                    label = { Text("模型 ID") },
                    placeholder = { Text("服务商接口使用的模型名") },
                    value = modelId,
                    onValueChange = { modelId = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A blank display name falls back to the trimmed id on confirm, so saved models
                // always have a non-blank displayName.
                OutlinedTextField(
                    label = { Text("显示名称") },
                    value = displayName,
                    onValueChange = { displayName = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The type picker is a row of text buttons rather than a dropdown.
                Text("类型", style = MaterialTheme.typography.labelMedium)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One button per ModelType entry. The currently chosen type is shown by its
                    // button being disabled, which also stops choosing it again.
                    ModelType.entries.forEach { type ->
                        androidx.compose.material3.TextButton(
                            enabled = modelType != type,
                            onClick = { modelType = type },
                        ) { Text(type.name.lowercase()) }
                    }
                }

                // Each switch writes only its local state, and nothing reaches the caller until
                // confirm builds the Model.
                ToggleLine(label = "输入图片", checked = hasImageInput, onCheckedChange = { hasImageInput = it })
                ToggleLine(label = "输出图片", checked = hasImageOutput, onCheckedChange = { hasImageOutput = it })
                ToggleLine(label = "工具调用", checked = hasTool, onCheckedChange = { hasTool = it })
                ToggleLine(label = "深度思考", checked = hasReasoning, onCheckedChange = { hasReasoning = it })
            }
        },
    )
}

/**
 * The label is weighted to fill the row, which keeps the switch at the trailing edge whatever the
 * label length.
 */
@Composable
private fun ToggleLine(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(text = label, modifier = Modifier.weight(1f))
        androidx.compose.material3.Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}

// ────────────────────────────────────────────────────────────────────
//  Draft helpers
// ────────────────────────────────────────────────────────────────────

/**
 * Copies this setting, replacing only the fields that are passed as non-null.
 */
fun ProviderSetting.copyWith(
    name: String? = null,
    enabled: Boolean? = null,
    apiKey: String? = null,
    baseUrl: String? = null,
    includeHistoryReasoning: Boolean? = null,
    models: List<Model>? = null,
): ProviderSetting {
    // The when has no else branch, so each new ProviderSetting subtype needs its own branch here.
    // Since null means "keep", this helper cannot set a field to null. For example,
    // copyWith(models = list) on an Anthropic setting returns an Anthropic copy with only its
    // models replaced.
    return when (this) {
        is ProviderSetting.OpenAI -> copy(
            name = name ?: this.name,
            enabled = enabled ?: this.enabled,
            apiKey = apiKey ?: this.apiKey,
            baseUrl = baseUrl ?: this.baseUrl,
            includeHistoryReasoning = includeHistoryReasoning ?: this.includeHistoryReasoning,
            models = models ?: this.models,
        )

        is ProviderSetting.Anthropic -> copy(
            name = name ?: this.name,
            enabled = enabled ?: this.enabled,
            apiKey = apiKey ?: this.apiKey,
            baseUrl = baseUrl ?: this.baseUrl,
            includeHistoryReasoning = includeHistoryReasoning ?: this.includeHistoryReasoning,
            models = models ?: this.models,
        )

        is ProviderSetting.Google -> copy(
            name = name ?: this.name,
            enabled = enabled ?: this.enabled,
            apiKey = apiKey ?: this.apiKey,
            baseUrl = baseUrl ?: this.baseUrl,
            includeHistoryReasoning = includeHistoryReasoning ?: this.includeHistoryReasoning,
            models = models ?: this.models,
        )

        is ProviderSetting.OpenAICompatible -> copy(
            name = name ?: this.name,
            enabled = enabled ?: this.enabled,
            apiKey = apiKey ?: this.apiKey,
            baseUrl = baseUrl ?: this.baseUrl,
            includeHistoryReasoning = includeHistoryReasoning ?: this.includeHistoryReasoning,
            models = models ?: this.models,
        )
    }
}
