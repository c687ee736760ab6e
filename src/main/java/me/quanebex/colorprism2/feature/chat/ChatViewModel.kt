package me.quanebex.colorprism2.feature.chat

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId

class ChatViewModel(
    projectId: ProjectId,
    private val repository: CreationRepository,
    private val clientOperationIdFactory: () -> ClientOperationId,
    private val composerDraftStore: ComposerDraftStore? = null,
    private val persistenceScope: CoroutineScope? = null,
    initialRevision: Long = 1L,
    private val capabilityRepository: CapabilityRepository? = null,
    private val capabilityRefreshMaxAttempts: Int = DEFAULT_CAPABILITY_REFRESH_ATTEMPTS,
    private val capabilityRefreshDelay: suspend () -> Unit = {
        delay(DEFAULT_CAPABILITY_REFRESH_INTERVAL_MILLIS)
    },
    private val planningRefreshDelay: suspend () -> Unit = {
        delay(DEFAULT_PLANNING_REFRESH_INTERVAL_MILLIS)
    },
    private val generationRecoveryRepository: GenerationRecoveryRepository? = null,
    private val generationPollDelay: suspend () -> Unit = {
        delay(DEFAULT_GENERATION_POLL_INTERVAL_MILLIS)
    },
    private val workspaceSyncDelay: suspend () -> Unit = {
        delay(DEFAULT_GENERATION_POLL_INTERVAL_MILLIS)
    },
) {
    init {
        // At least one capability refresh attempt is required. Zero or negative values throw
        // `IllegalArgumentException` at construction.
        require(capabilityRefreshMaxAttempts > 0) { "Capability refresh attempts must be positive" }
    }

    private val mutableState = MutableStateFlow(
        ChatUiState(
            projectId = projectId,
            workspaceRevision = initialRevision,
            capabilityState = if (capabilityRepository == null) ChatCapabilityState.Unconfigured else ChatCapabilityState.Loading,
        ),
    )
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    private val workspaceSyncMutex = Mutex()
    // Insertion order is kept, so iteration follows the order entries were added.
    private val cancellationCommands: MutableMap<JobId, CreationCommandId> = LinkedHashMap()
    private val trackedPlanningJobs: MutableMap<ClientOperationId, JobId> = LinkedHashMap()
    private val draftMutationMutex = Mutex()
    private val messageSubmissionMutex = Mutex()
    private val capabilityRefreshMutex = Mutex()
    private val composerPersistenceMutex = Mutex()
    private val planningRefreshMutex = Mutex()
    private val planningStreamSubscriptionMutex = Mutex()
    private val generationTrackingMutex = Mutex()
    private val generationTrackingActive = AtomicBoolean(false)
    private val composerPersistenceGeneration = AtomicLong()
    private var composerEditedLocally = false
    private var composerPersistenceJob: Job? = null
    private var initialPlanningJobId: JobId? = null
    private var pendingMessageOperation: PendingMessageOperation? = null
    private var pendingPlanningAfterRevision: Long? = null
    private var pendingPlanningOperationId: ClientOperationId? = null

    // The mutex allows one polling loop per view model. The loop ends only on cancellation or a
    // protocol rejection, so a second caller suspends until the first loop stops.
    suspend fun synchronizeWorkspaceWhileVisible() = workspaceSyncMutex.withLock {
        while (currentCoroutineContext().isActive) {
            when (val result = repository.refresh(mutableState.value.projectId)) {
                is CreationResult.Success -> mutableState.update {
                    it.copy(workspaceSyncFailure = null)
                }.also {
                    // The failure is cleared before the new workspace is applied. `onWorkspace`
                    // runs before `reconcileDisplacedPlanningJob`, and both get the same refreshed
                    // value.
                    onWorkspace(result.value)
                    reconcileDisplacedPlanningJob(result.value)
                }
                is CreationResult.Failure -> mutableState.update {
                    it.copy(workspaceSyncFailure = result.reason)
                }
            }
            // Polling stops once the server reports an incompatible workspace protocol.
            val workspaceSyncFailure = mutableState.value.workspaceSyncFailure
            // This reads the state just written, so a success clears the failure and polling
            // continues. Any other failure is retried after the usual delay.
            if (
                workspaceSyncFailure is CreationFailure.Rejected &&
                workspaceSyncFailure.code == "workspace_protocol_invalid"
            ) break
            // Cancellation while waiting here throws and ends the loop without another refresh.
            // The default wait is 30000 ms, the same interval as generation polling.
            workspaceSyncDelay()
        }
    }

    private companion object {
        /**
         * With the defaults, capability refresh makes up to 3 attempts, 1000 ms apart.
         */
        const val DEFAULT_CAPABILITY_REFRESH_ATTEMPTS = 3
        const val DEFAULT_CAPABILITY_REFRESH_INTERVAL_MILLIS = 1000L
        const val DEFAULT_GENERATION_POLL_INTERVAL_MILLIS = 30000L
        const val DEFAULT_PLANNING_REFRESH_INTERVAL_MILLIS = 2000L
        /**
         * The default of 3000 ms lies within the 1000 to 60000 ms bounds below.
         */
        const val DEFAULT_SCENE_DURATION_MILLIS = 3000L
        const val MAX_SCENE_DURATION_MILLIS = 60000L
        const val MIN_SCENE_DURATION_MILLIS = 1000L
    }
}
