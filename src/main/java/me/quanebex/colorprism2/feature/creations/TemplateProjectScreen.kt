/*
 * Runs the template flow. A TemplateProjectStateHolder, built from the repository, owns the UI
 * state. The screen renders that state and launches holder calls in a remembered coroutine scope.
 * The chosen template id and the project title live in saveable state, so they survive recreation.
 * The restored session values are given back to the holder through restoreDraft once their
 * template is selected again. With no template selected, the column shows a spinner, a failure
 * with retry and reload, or the paged list. With one selected, it shows TemplateDetail, and
 * leaving it by back clears both the saved id and the holder's selection.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.StoryTemplate
import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.creation.api.TemplateRepository
import me.quanebex.colorprism2.ui.component.PrismPrimaryButton
import org.koin.compose.koinInject

/**
 * "creations/templates": pick a template, fill its media requirements with photos (through
 * [onChoosePhotos], which comes back with the session), name the project and create it; the new
 * project opens through [onProjectCreated]. The restored values are the draft that the graph kept
 * while the user was choosing photos.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplateProjectScreen(
    onBack: () -> Unit,
    onChoosePhotos: (TemplateId, String?, Long?, String?, Set<Int>) -> Unit,
    onProjectCreated: (ProjectId) -> Unit = ProjectIdIgnoringCallback,
    modifier: Modifier = Modifier,
    restoredTemplateId: String? = null,
    restoredCreationSessionId: String? = null,
    restoredCreationSessionVersion: Long? = null,
    restoredSelectionId: String? = null,
    restoredReadyAssetCount: Int = 0,
    restoredRemovedRequirementIndexes: Set<Int> = emptySet(),
    repository: TemplateRepository = koinInject(),
) {
    // The holder lives as long as this composition and this repository instance. A different
    // injected repository gives a new holder whose state starts over.
    val holder = remember(repository) { TemplateProjectStateHolder(repository) }
    // collectAsStateWithLifecycle only collects while the lifecycle is at least started. Updates
    // made in the background are seen when the screen returns.
    val state by holder.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // An empty string means no template is selected. restoredTemplateId only seeds the value on
    // first composition; after that the saved value wins, including after recreation.
    val savedTemplateId = rememberSaveable { mutableStateOf(restoredTemplateId.orEmpty()) }
    val projectTitle = rememberSaveable { mutableStateOf("") }
    // Keyed on the saveable object, so the list gets the same callback instance across
    // recompositions.
    val selectTemplate = remember(savedTemplateId) { SavedTemplateIdSetter(savedTemplateId) }
    // Loads the template list once per holder, whether or not a template is already saved.
    LaunchedEffect(holder) { reloadTemplates(holder) }
    // Re-runs when the saved id or any restored session value changes. Compose cancels a run that
    // is still suspended in selectTemplate before starting the next.
    LaunchedEffect(holder, savedTemplateId.value, restoredCreationSessionId, restoredCreationSessionVersion, restoredReadyAssetCount) {
        // An empty id means the list is showing, so there is nothing to select or restore.
        val templateId = savedTemplateId.value.takeIf(String::isNotEmpty) ?: return@LaunchedEffect
        // Skips the fetch when the holder already shows this template, so only new session values
        // coming back from the photo picker are applied, without reloading the detail.
        if (holder.state.value.selectedTemplate?.id?.value != templateId) {
            // A null result ends this run without restoring any draft.
            holder.selectTemplate(TemplateId(templateId)) ?: return@LaunchedEffect
        }
        // The draft belongs to the template it was kept for.
        if (templateId == restoredTemplateId) {
            // Runs on every pass for the matching template, so a newer session id or version is
            // laid over the selected template. Picking any other template receives none of these
            // values.
            holder.restoreDraft(
                creationSessionId = restoredCreationSessionId,
                selectionId = restoredSelectionId,
                readyAssetCount = restoredReadyAssetCount,
                removedRequirementIndexes = restoredRemovedRequirementIndexes,
                creationSessionVersion = restoredCreationSessionVersion,
            )
        }
    }
    // A null selection puts the whole screen in list mode. The same value supplies the top bar
    // title.
    val template = state.selectedTemplate
    // Back from a template's detail returns to the list.
    BackHandler(enabled = template != null && state.phase != TemplateProjectPhase.CREATING) {
        // The handler is disabled while CREATING, so back cannot leave a creation in progress. The
        // saved id is cleared too, otherwise the effect above would select the template again on
        // its next run.
        savedTemplateId.value = ""
        holder.clearSelection()
    }
    // The navigation icon always calls onBack. System back, by contrast, first returns from a
    // detail to the list.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(template?.structure ?: "使用模板") },
                navigationIcon = {
                    IconButton(onClick = onBack, content = `ComposableSingletons$TemplateProjectScreenKt`.backIcon)
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (template == null) {
                when {
                    // The spinner only shows before any template exists. Once templates are
                    // loaded, a loading phase keeps the list visible and only changes its
                    // load-more button.
                    state.phase == TemplateProjectPhase.LOADING_TEMPLATES && state.templates.isEmpty() ->
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                    // A failure with an empty list offers a quiet retry, enabled only when
                    // retryAvailable, and a full reload that is always enabled.
                    state.phase == TemplateProjectPhase.FAILED && state.templates.isEmpty() -> {
                        // A null failure still gets the generic message; see
                        // templateFailureMessage.
                        Text(state.failure.templateFailureMessage(), color = MaterialTheme.colorScheme.error)
                        OutlinedButton(
                            onClick = { scope.launch { retryQuietly(holder) } },
                            enabled = state.retryAvailable,
                            modifier = Modifier.testTag("template_retry"),
                            content = `ComposableSingletons$TemplateProjectScreenKt`.refreshOutlinedButton,
                        )
                        TextButton(
                            onClick = { scope.launch { reloadTemplates(holder) } },
                            content = `ComposableSingletons$TemplateProjectScreenKt`.reloadText,
                        )
                    }
                    else -> TemplateListContent(
                        state = state,
                        onSelect = selectTemplate,
                        onLoadMore = { cursor -> scope.launch { loadTemplatesFrom(holder, cursor) } },
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                // The photo callback reads session id, version, selection id and removed indexes
                // at click time. The picker therefore continues the same session and returns these
                // values for restoration.
                TemplateDetail(
                    template = template,
                    state = state,
                    projectTitle = projectTitle.value,
                    onProjectTitleChanged = { projectTitle.value = it },
                    onChoosePhotos = {
                        onChoosePhotos(
                            template.id,
                            state.creationSessionId,
                            state.creationSessionVersion,
                            state.selectionId,
                            state.removedRequirementIndexes,
                        )
                    },
                    onRemoveRequirement = holder::removeMissingRequirement,
                    onConfirm = { scope.launch { confirmProjectCreation(holder, projectTitle, onProjectCreated) } },
                    onRetry = {
                        scope.launch {
                            // This check uses the state captured at the last composition, not the
                            // state when the coroutine runs. A failure with an open session
                            // retries the creation itself; every other case uses retryOnce.
                            if (state.phase == TemplateProjectPhase.FAILED && state.creationSessionId != null) {
                                retryProjectCreation(holder, onProjectCreated)
                            } else {
                                retryOnce(holder)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Shows the loaded templates as a lazy list and appends a load-more row only while the state holds
 * a next cursor.
 */
@Composable
internal fun TemplateListContent(
    state: TemplateProjectUiState,
    onSelect: (TemplateId) -> Unit,
    onLoadMore: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val templates = state.templates
    // Built from the same list and state as the items call below, so each row is resolved by the
    // index it receives.
    val itemContent = TemplateListItemContent(templates, state, onSelect)
    LazyColumn(
        modifier = modifier.fillMaxWidth().testTag("template_list"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys come from template ids, so ids must be unique within the list; LazyColumn rejects
        // duplicate keys.
        items(
            count = templates.size,
            key = TemplateListItemKey({ it.id.value }, templates),
            contentType = TemplateListItemContentType(TemplateListDefaultContentType, templates),
        ) { index -> itemContent(this, index) }
        // The current cursor is captured and handed back through onLoadMore to ask for the
        // following page. While templates load, the button is disabled, which blocks a second
        // request for the same cursor.
        state.nextCursor?.let { cursor ->
            item {
                TextButton(
                    onClick = { onLoadMore(cursor) },
                    enabled = state.phase != TemplateProjectPhase.LOADING_TEMPLATES,
                ) { Text(if (state.phase == TemplateProjectPhase.LOADING_TEMPLATES) "正在加载" else "加载更多模板") }
            }
        }
    }
}

/**
 * One card per template, showing structure, rhythm and requirement count. enabled goes straight to
 * the card, so a disabled card ignores clicks.
 */
@Composable
internal fun TemplateListItem(
    template: StoryTemplate,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().testTag("template_${template.id.value}"),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(template.structure, style = MaterialTheme.typography.titleSmall)
            Text(template.rhythm, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Counts all of the template's requirements, not the ones still outstanding in the
            // detail.
            Text("需要 ${template.mediaRequirements.size} 份素材", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * A stateless detail form: requirements, flags and failure come from state, and the title text is
 * owned by the caller's saveable.
 */
@Composable
private fun TemplateDetail(
    template: StoryTemplate,
    state: TemplateProjectUiState,
    projectTitle: String,
    onProjectTitleChanged: (String) -> Unit,
    onChoosePhotos: () -> Unit,
    onRemoveRequirement: (Int) -> Unit,
    onConfirm: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Busy during detail loading or creation. It disables requirement removal and photo choice;
    // the confirm button follows canConfirm instead.
    val busy = state.phase == TemplateProjectPhase.LOADING_DETAIL || state.phase == TemplateProjectPhase.CREATING
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(template.rhythm, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Each row is tagged and removed by the requirement's own index, not its list position.
        // The label shows it one-based, so index 0 reads as "1.".
        state.requirements.forEach { requirement ->
            Row(
                modifier = Modifier.fillMaxWidth().testTag("template_requirement_${requirement.index}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${requirement.index + 1}. ${requirement.label}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only MISSING requirements can be removed. READY and REMOVED rows are plain
                // labels.
                when (requirement.status) {
                    RequirementStatus.READY -> Text("已就绪", color = MaterialTheme.colorScheme.primary)
                    RequirementStatus.REMOVED -> Text("已移除", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    RequirementStatus.MISSING -> TextButton(
                        onClick = { onRemoveRequirement(requirement.index) },
                        enabled = !busy,
                        content = `ComposableSingletons$TemplateProjectScreenKt`.removeText,
                    )
                }
            }
        }
        // The label switches to the re-choose text once readyAssetCount is above zero, for example
        // 3 restored after returning from the picker.
        OutlinedButton(
            onClick = onChoosePhotos,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().testTag("template_choose_photos"),
        ) { Text(if (state.readyAssetCount > 0) "重新选择照片" else "选择照片") }
        OutlinedTextField(
            value = projectTitle,
            onValueChange = onProjectTitleChanged,
            label = `ComposableSingletons$TemplateProjectScreenKt`.projectNameText,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("template_project_title"),
        )
        // Enabled purely by canConfirm from the state; the title field's content is not checked
        // here.
        PrismPrimaryButton(
            onClick = onConfirm,
            enabled = state.canConfirm,
            modifier = Modifier.fillMaxWidth().testTag("template_confirm"),
        ) { Text(if (state.phase == TemplateProjectPhase.CREATING) "正在创建" else "创建项目") }
        // The failure text appears under the form without hiding it. The retry button shows only
        // when retryAvailable.
        state.failure?.let { failure ->
            Text(failure.templateFailureMessage(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            if (state.retryAvailable) {
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.testTag("template_retry"),
                    content = `ComposableSingletons$TemplateProjectScreenKt`.refreshTextButton,
                )
            }
        }
    }
}

/**
 * Maps a failure to its message. Null shares the Unknown text so state.failure can be passed as it
 * is, and the two identity failures share one text. Rejected failures are split by code, and any
 * code not listed gets the generic unavailable message.
 */
private fun CreationFailure?.templateFailureMessage(): String = when (this) {
    null, is CreationFailure.Unknown -> "模板服务暂时无法确认结果"
    CreationFailure.Offline -> "网络暂时不可用"
    CreationFailure.AuthenticationRequired, CreationFailure.IdentityRevoked -> "登录状态已失效，请重新进入"
    is CreationFailure.Conflict -> "素材已变化，请重新选择照片"
    is CreationFailure.Rejected -> when (code) {
        "template_requirements_unmet" -> "还有素材没有准备好，可以补充或移除"
        "creation_session_required", "creation_session_version_required" -> "请先为模板选择照片"
        else -> "模板暂时无法使用"
    }
}
