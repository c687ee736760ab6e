/*
 * Drives the flow from browsing story templates to creating a project from one, publishing each
 * step as an immutable TemplateProjectUiState through a StateFlow. List loads, detail loads,
 * session edits and project creation each copy the current state with a new phase, and a retryable
 * failure stores a RetryAction so retry() can repeat the exact call that failed. A version counter
 * drops detail responses that a later selection or clearSelection() has overtaken, and a mutex
 * lets only one creation request run at a time. The pending create operation, with its client
 * operation id, is kept until creation succeeds or fails for good, and each change to it is passed
 * to the constructor callback.
 */
package me.quanebex.colorprism2.feature.creations

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.StoryTemplate
import me.quanebex.colorprism2.creation.api.StoryTemplatePage
import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.creation.api.TemplateRepository

/**
 * The initial pending operation is taken as is and not reported to onPendingOperationChanged; the
 * callback fires only on later changes.
 */
internal class TemplateProjectStateHolder(
    private val repository: TemplateRepository,
    private val operationIdFactory: () -> ClientOperationId = {
        ClientOperationId("template-project-${UUID.randomUUID()}")
    },
    initialPendingOperation: PendingTemplateProjectOperation? = null,
    private val onPendingOperationChanged: (PendingTemplateProjectOperation?) -> Unit = {},
) {
    // Only this class writes the state, always by copy(), so fields a step does not name carry
    // over unchanged.
    private val mutableState = MutableStateFlow(TemplateProjectUiState())
    val state: StateFlow<TemplateProjectUiState> = mutableState.asStateFlow()
    // Holds the request currently being created or awaiting retry, so a repeated confirm or a
    // retry resends the same client operation id.
    private var pendingOperation = initialPendingOperation

    // Taken with tryLock by confirmProject and by a CreateProject retry, so a second call while
    // one is running returns null at once instead of waiting.
    private val createMutex = Mutex()
    // Incremented by each selectTemplate and by clearSelection; a detail response is applied only
    // if the counter still holds the value it was given.
    private var detailRequestVersion = 0L
    // Null whenever the last step succeeded or failed in a way isDirectlyRetryable rejects, in
    // which case retry() does nothing.
    private var retryAction: RetryAction? = null

    // Returns the fetched page, or null on failure; a null cursor loads the first page and
    // replaces the list, while a cursor appends to it.
    suspend fun loadTemplates(
        cursor: String? = null,
        limit: Int = DEFAULT_PAGE_SIZE,
    ): StoryTemplatePage? {
        mutableState.value = mutableState.value.copy(
            phase = TemplateProjectPhase.LOADING_TEMPLATES,
            failure = null,
            retryAvailable = false,
            createdProjectId = null,
        )
        return when (val result = repository.list(cursor, limit)) {
            is CreationResult.Success -> {
                // distinctBy keeps the first occurrence, so existing [a, b] plus a page [b, c]
                // gives [a, b, c] with the list order unchanged.
                val combined = if (cursor == null) result.value.items else mutableState.value.templates + result.value.items
                // A template selected meanwhile (its detail restored on return) keeps its phase; a
                // template already selected before this load returns to DETAIL_READY.
                mutableState.value = mutableState.value.copy(
                    phase = if (mutableState.value.selectedTemplate == null) TemplateProjectPhase.TEMPLATES_READY else if (mutableState.value.phase == TemplateProjectPhase.LOADING_TEMPLATES) TemplateProjectPhase.DETAIL_READY else mutableState.value.phase,
                    templates = combined.distinctBy { it.id },
                    nextCursor = result.value.nextCursor,
                    failure = null,
                    retryAvailable = false,
                )
                retryAction = null
                result.value
            }

            is CreationResult.Failure -> {
                mutableState.value = mutableState.value.copy(
                    phase = TemplateProjectPhase.FAILED,
                    failure = result.reason,
                    retryAvailable = result.reason.isDirectlyRetryable(),
                )
                // The same cursor and limit are stored, so retry() refetches exactly the page that
                // failed.
                retryAction = if (result.reason.isDirectlyRetryable()) RetryAction.LoadTemplates(cursor, limit) else null
                null
            }
        }
    }

    // Returns the loaded template, or null on failure or when the response was superseded;
    // requesting A then B gives versions 1 and 2, so A's late reply sees 1 != 2 and is dropped.
    suspend fun selectTemplate(templateId: TemplateId): StoryTemplate? {
        val requestVersion = ++detailRequestVersion
        mutableState.value = mutableState.value.copy(
            phase = TemplateProjectPhase.LOADING_DETAIL,
            failure = null,
            retryAvailable = false,
            createdProjectId = null,
        )
        return when (val result = repository.get(templateId.value)) {
            is CreationResult.Success -> {
                // A newer selection or clearSelection() superseded this request.
                if (requestVersion != detailRequestVersion) return null
                val previous = mutableState.value
                // Reloading the template already shown keeps its session, selection and removed
                // requirements; switching to another template resets them so a draft is never
                // applied to the wrong template.
                val sameTemplate = previous.selectedTemplate?.id == result.value.id
                mutableState.value = previous.copy(
                    phase = TemplateProjectPhase.DETAIL_READY,
                    selectedTemplate = result.value,
                    creationSessionId = if (sameTemplate) previous.creationSessionId else null,
                    creationSessionVersion = if (sameTemplate) previous.creationSessionVersion else null,
                    selectionId = if (sameTemplate) previous.selectionId else null,
                    readyAssetCount = if (sameTemplate) previous.readyAssetCount else 0,
                    removedRequirementIndexes = if (sameTemplate) previous.removedRequirementIndexes else emptySet(),
                    failure = null,
                    retryAvailable = false,
                )
                retryAction = null
                result.value
            }

            is CreationResult.Failure -> {
                // A superseded failure is dropped too, so it cannot overwrite the state of the
                // newer selection with FAILED.
                if (requestVersion != detailRequestVersion) return null
                mutableState.value = mutableState.value.copy(
                    phase = TemplateProjectPhase.FAILED,
                    failure = result.reason,
                    retryAvailable = result.reason.isDirectlyRetryable(),
                )
                retryAction = if (result.reason.isDirectlyRetryable()) RetryAction.LoadDetail(templateId) else null
                null
            }
        }
    }

    // The defaults read the current state when called, so omitting selectionId or
    // creationSessionVersion keeps the stored value rather than clearing it.
    fun updateSession(
        creationSessionId: String?,
        readyAssetCount: Int,
        selectionId: String? = mutableState.value.selectionId,
        creationSessionVersion: Long? = mutableState.value.creationSessionVersion,
    ) {
        // Blank ids become null, versions below 1 become null and a negative count becomes 0, so a
        // version of 0 is stored as missing.
        val normalizedSession = creationSessionId?.trim()?.takeIf(String::isNotEmpty)
        val normalizedVersion = creationSessionVersion?.takeIf { it >= 1L }
        val normalizedSelection = selectionId?.trim()?.takeIf(String::isNotEmpty)
        val normalizedCount = readyAssetCount.coerceAtLeast(0)
        val previous = mutableState.value
        // After normalization an identical update returns early, leaving phase and any failure
        // untouched.
        if (previous.creationSessionId == normalizedSession
            && previous.creationSessionVersion == normalizedVersion
            && previous.selectionId == normalizedSelection
            && previous.readyAssetCount == normalizedCount
        ) return
        // Session changes are ignored while creating and after creation, so the request in flight
        // cannot diverge from the shown state.
        if (previous.phase == TemplateProjectPhase.CREATING || previous.phase == TemplateProjectPhase.CREATED) return
        val hasTemplate = previous.selectedTemplate != null
        // With a template selected the update returns to DETAIL_READY and clears failure and
        // retry; without one the phase and failure are kept and only the session fields change.
        mutableState.value = mutableState.value.copy(
            phase = if (hasTemplate) TemplateProjectPhase.DETAIL_READY else previous.phase,
            creationSessionId = normalizedSession,
            creationSessionVersion = normalizedVersion,
            selectionId = normalizedSelection,
            readyAssetCount = normalizedCount,
            failure = if (hasTemplate) null else previous.failure,
            retryAvailable = if (hasTemplate) false else previous.retryAvailable,
            createdProjectId = if (hasTemplate) null else previous.createdProjectId,
        )
        if (hasTemplate) retryAction = null
    }

    // Unlike updateSession it has no unchanged check, and it always clears createdProjectId.
    fun restoreDraft(
        creationSessionId: String?,
        selectionId: String?,
        readyAssetCount: Int,
        removedRequirementIndexes: Set<Int>,
        creationSessionVersion: Long?,
    ) {
        val previous = mutableState.value
        if (previous.phase == TemplateProjectPhase.CREATING || previous.phase == TemplateProjectPhase.CREATED) return
        // With no selected template this set is empty, so every restored removed index is dropped.
        val validIndexes = previous.selectedTemplate
            ?.mediaRequirements
            ?.indices
            ?.toSet()
            .orEmpty()
        val hasTemplate = previous.selectedTemplate != null
        mutableState.value = previous.copy(
            phase = if (hasTemplate) TemplateProjectPhase.DETAIL_READY else previous.phase,
            creationSessionId = creationSessionId?.trim()?.takeIf(String::isNotEmpty),
            creationSessionVersion = creationSessionVersion?.takeIf { it >= 1L },
            selectionId = selectionId?.trim()?.takeIf(String::isNotEmpty),
            readyAssetCount = readyAssetCount.coerceAtLeast(0),
            removedRequirementIndexes = removedRequirementIndexes.intersect(validIndexes),
            failure = if (hasTemplate) null else previous.failure,
            retryAvailable = if (hasTemplate) false else previous.retryAvailable,
            createdProjectId = null,
        )
        if (hasTemplate) retryAction = null
    }

    // Does nothing unless the state has a requirement with this index whose status is MISSING.
    fun removeMissingRequirement(index: Int) {
        val requirement = mutableState.value.requirements.firstOrNull { it.index == index } ?: return
        if (requirement.status != RequirementStatus.MISSING) return
        mutableState.value = mutableState.value.copy(
            removedRequirementIndexes = mutableState.value.removedRequirementIndexes + index,
            failure = null,
            retryAvailable = false,
        )
        retryAction = null
    }

    // Returns null without doing anything when another creation holds the mutex.
    suspend fun confirmProject(title: String): ProjectId? {
        if (!createMutex.tryLock()) return null
        return try {
            confirmProjectLocked(title)
        } finally {
            createMutex.unlock()
        }
    }

    private suspend fun confirmProjectLocked(title: String): ProjectId? {
        val snapshot = mutableState.value
        // Checks run in order: template, session id, session version, then missing requirements;
        // the first one that fails records a Rejected failure with retry disabled.
        if (snapshot.phase == TemplateProjectPhase.CREATING || snapshot.phase == TemplateProjectPhase.CREATED) return null
        val template = snapshot.selectedTemplate
            ?: return fail(CreationFailure.Rejected("template_required", null, "select_template"))
        val session = snapshot.creationSessionId?.trim()?.takeIf(String::isNotEmpty)
            ?: return fail(CreationFailure.Rejected("creation_session_required", null, "choose_assets"))
        val sessionVersion = snapshot.creationSessionVersion?.takeIf { it >= 1L }
            ?: return fail(CreationFailure.Rejected("creation_session_version_required", null, "choose_assets"))
        if (snapshot.missingRequirementIndexes.isNotEmpty()) {
            return fail(CreationFailure.Rejected("template_requirements_unmet", null, "choose_or_remove_requirements"))
        }
        // A title that is empty after trimming falls back to DEFAULT_PROJECT_TITLE.
        val projectTitle = title.trim().ifEmpty { DEFAULT_PROJECT_TITLE }
        // Sorting makes the request independent of set order, so {3, 1} is sent and compared as
        // [1, 3].
        val removed = snapshot.removedRequirementIndexes.sorted()
        val pending = pendingOperation
        // Reuse the pending operation (and its client operation id) when the request is unchanged.
        val operation = if (pending != null && pending.matches(template.id.value, session, sessionVersion, projectTitle, removed)) {
            pending
        } else {
            // A changed request gets a fresh client operation id and is reported through the
            // callback before the repository call is made.
            PendingTemplateProjectOperation(
                templateId = template.id.value,
                creationSessionId = session,
                creationSessionVersion = sessionVersion,
                title = projectTitle,
                removedRequirementIndexes = removed,
                clientOperationId = operationIdFactory(),
            ).also { updatePendingOperation(it) }
        }
        return createProject(operation)
    }

    // Repeats the stored action; template and detail retries always return null, and only a create
    // retry can return a ProjectId.
    suspend fun retry(): ProjectId? = when (val action = retryAction) {
        is RetryAction.LoadTemplates -> loadTemplates(action.cursor, action.limit).let { null }
        is RetryAction.LoadDetail -> selectTemplate(action.templateId).let { null }
        is RetryAction.CreateProject -> {
            if (!createMutex.tryLock()) null else {
                try {
                    // Resends the stored request unchanged, without the checks
                    // confirmProjectLocked makes against the current state.
                    createProject(action.request)
                } finally {
                    createMutex.unlock()
                }
            }
        }
        null -> null
    }

    fun clearSelection() {
        // Bumping the counter makes any in-flight selectTemplate response be discarded.
        detailRequestVersion++
        mutableState.value = mutableState.value.copy(
            phase = if (mutableState.value.templates.isEmpty()) TemplateProjectPhase.IDLE else TemplateProjectPhase.TEMPLATES_READY,
            selectedTemplate = null,
            creationSessionId = null,
            creationSessionVersion = null,
            selectionId = null,
            readyAssetCount = 0,
            removedRequirementIndexes = emptySet(),
            failure = null,
            retryAvailable = false,
            createdProjectId = null,
        )
        retryAction = null
        // Dropping the selection also drops the pending operation, so the next confirm gets a new
        // client operation id.
        updatePendingOperation(null)
    }

    // Shared by confirm and retry; the caller must hold createMutex.
    private suspend fun createProject(request: PendingTemplateProjectOperation): ProjectId? {
        mutableState.value = mutableState.value.copy(
            phase = TemplateProjectPhase.CREATING,
            failure = null,
            retryAvailable = false,
            createdProjectId = null,
        )
        return when (val result = repository.createProject(
            templateId = request.templateId,
            creationSessionId = request.creationSessionId,
            expectedCreationSessionVersion = request.creationSessionVersion,
            title = request.title,
            removedRequirementIndexes = request.removedRequirementIndexes,
            clientOperationId = request.clientOperationId,
        )) {
            is CreationResult.Success -> {
                mutableState.value = mutableState.value.copy(
                    phase = TemplateProjectPhase.CREATED,
                    failure = null,
                    retryAvailable = false,
                    createdProjectId = result.value,
                )
                retryAction = null
                // The pending operation is cleared only on success or on a failure that cannot be
                // retried.
                updatePendingOperation(null)
                result.value
            }
            is CreationResult.Failure -> {
                mutableState.value = mutableState.value.copy(
                    phase = TemplateProjectPhase.FAILED,
                    failure = result.reason,
                    retryAvailable = result.reason.isDirectlyRetryable(),
                )
                // A retryable failure keeps the same request, including its client operation id,
                // for retry().
                retryAction = if (result.reason.isDirectlyRetryable()) RetryAction.CreateProject(request) else {
                    updatePendingOperation(null)
                    null
                }
                null
            }
        }
    }

    // Always returns null so validation failures can be returned directly from
    // confirmProjectLocked.
    private fun fail(failure: CreationFailure): ProjectId? {
        mutableState.value = mutableState.value.copy(
            phase = TemplateProjectPhase.FAILED,
            failure = failure,
            retryAvailable = false,
            createdProjectId = null,
        )
        retryAction = null
        return null
    }

    // Records which call failed and its arguments, for retry() to repeat.
    private sealed interface RetryAction {
        data class LoadTemplates(val cursor: String?, val limit: Int) : RetryAction
        data class LoadDetail(val templateId: TemplateId) : RetryAction
        data class CreateProject(val request: PendingTemplateProjectOperation) : RetryAction
    }

    private fun updatePendingOperation(operation: PendingTemplateProjectOperation?) {
        // Compared with ==, so setting an equal operation does not fire the callback.
        if (pendingOperation == operation) return
        pendingOperation = operation
        onPendingOperationChanged(operation)
    }

    private companion object {
        const val DEFAULT_PAGE_SIZE = 20
        const val DEFAULT_PROJECT_TITLE = "新的故事"
    }
}

/**
 * Only Offline or an Unknown failure counts; other failures such as Rejected need a change of
 * input before retrying.
 */
internal fun CreationFailure.isDirectlyRetryable(): Boolean =
    this == CreationFailure.Offline || this is CreationFailure.Unknown
