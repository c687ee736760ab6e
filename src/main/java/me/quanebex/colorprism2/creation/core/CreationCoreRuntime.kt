/*
 * Holds the creation feature's repositories, stores, media resolvers, a remote photo analysis
 * gateway and a WorkManager WorkerFactory in one Closeable object, exposing each as a read-only
 * property. The class has no recovery or shutdown logic of its own. Instead it forwards recover()
 * and close() to two lambdas passed in at construction, so whoever builds the runtime decides what
 * they do. Callers read dependencies from the properties, call recover() from a coroutine, and
 * close the runtime through close() or Kotlin's use block.
 */
package me.quanebex.colorprism2.creation.core

import androidx.work.WorkerFactory

import java.io.Closeable

import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AudioRepository
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.ModelProfileRepository
import me.quanebex.colorprism2.creation.api.NotificationRepository
import me.quanebex.colorprism2.creation.api.PlaybackRepository
import me.quanebex.colorprism2.creation.api.PreviewCheckpointStore
import me.quanebex.colorprism2.creation.api.PreviewMediaResolver
import me.quanebex.colorprism2.creation.api.PreviewRepository
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadRepository
import me.quanebex.colorprism2.creation.api.RecoverySummary
import me.quanebex.colorprism2.creation.api.SceneCandidateRepository
import me.quanebex.colorprism2.creation.api.SceneCandidateStore
import me.quanebex.colorprism2.creation.api.TaggingSyncRepository
import me.quanebex.colorprism2.creation.api.TemplateRepository
import me.quanebex.colorprism2.creation.api.VersionContinueRepository
import me.quanebex.colorprism2.creation.api.VersionCoverRepository
import me.quanebex.colorprism2.creation.api.VersionCritiqueRepository
import me.quanebex.colorprism2.creation.api.VersionEditRepository
import me.quanebex.colorprism2.creation.api.VersionExportRepository
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisGateway

/**
 * The constructor keeps each argument exactly as passed, without checks or wrapping. recoverAction
 * and closeAction are private, so the two methods below are the only way to reach them.
 */
class CreationCoreRuntime(
    val repository: CreationRepository,
    val capabilityRepository: CapabilityRepository,
    val modelProfileRepository: ModelProfileRepository,
    val ideaRepository: IdeaRepository,
    val ideaMediaResolver: IdeaMediaResolver,
    val versionCoverRepository: VersionCoverRepository,
    val notificationRepository: NotificationRepository,
    val albumUploadRepository: AlbumUploadRepository,
    val taggingSyncRepository: TaggingSyncRepository,
    val remotePhotoAnalysisGateway: RemotePhotoAnalysisGateway,
    val albumStoryPlanningCheckpointStore: AlbumStoryPlanningCheckpointStore,
    val projectAssetUploadRepository: ProjectAssetUploadRepository,
    val creationSessionWorkflowRepository: CreationSessionWorkflowRepository,
    val composerDraftStore: ComposerDraftStore,
    val playbackRepository: PlaybackRepository,
    val previewRepository: PreviewRepository,
    val previewCheckpointStore: PreviewCheckpointStore,
    val previewMediaResolver: PreviewMediaResolver,
    val sceneCandidateRepository: SceneCandidateRepository,
    val sceneCandidateStore: SceneCandidateStore,
    val versionExportRepository: VersionExportRepository,
    val audioRepository: AudioRepository,
    val versionEditRepository: VersionEditRepository,
    val cutRevisionRepository: CutRevisionRepository,
    val versionCritiqueRepository: VersionCritiqueRepository,
    val generationRecoveryRepository: GenerationRecoveryRepository,
    val versionContinueRepository: VersionContinueRepository,
    val templateRepository: TemplateRepository,
    val workerFactory: WorkerFactory,
    private val recoverAction: suspend () -> CreationResult<RecoverySummary>,
    private val closeAction: () -> Unit,
) : Closeable {
    // This must be a suspend function because recoverAction is one. The CreationResult comes back
    // unchanged, so any failure it carries passes straight to the caller. Nothing is cached, so
    // every call runs the recovery lambda again.
    suspend fun recover(): CreationResult<RecoverySummary> = recoverAction()

    // Each call runs closeAction again, so whether a repeated close is harmless depends only on
    // the lambda that was supplied.
    override fun close() {
        // If the lambda throws, the exception propagates out of close(), and from a use block it
        // reaches the caller.
        closeAction()
    }
}
