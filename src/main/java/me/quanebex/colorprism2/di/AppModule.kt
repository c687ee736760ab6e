/*
 * Builds the app's main Koin module, which wires the dependency graph for the whole app.
 * Long-lived objects are not built here. The logger, ring buffer, creation runtime, photo library
 * and app scope are read off the ColorPrismApplication instance. The creation repositories are
 * taken as properties of the CreationCoreRuntime singleton. Per-screen objects are factories or
 * view models that take project or selection ids as Koin parameters, and the album story's
 * planning gate is null when the photo library cannot open the selection. SettingsBootstrap is the
 * one definition that Koin builds eagerly at startup.
 */
package me.quanebex.colorprism2.di

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.CoroutineScope
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.ai.AIClient
import me.quanebex.colorprism2.ai.DefaultAIClient
import me.quanebex.colorprism2.ai.provider.InMemoryProviderRegistry
import me.quanebex.colorprism2.ai.provider.ProviderRegistry
import me.quanebex.colorprism2.common.LogRingBuffer
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AudioRepository
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.ModelProfileRepository
import me.quanebex.colorprism2.creation.api.NotificationRepository
import me.quanebex.colorprism2.creation.api.PlaybackRepository
import me.quanebex.colorprism2.creation.api.PreviewCheckpointStore
import me.quanebex.colorprism2.creation.api.PreviewMediaResolver
import me.quanebex.colorprism2.creation.api.PreviewRepository
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadRepository
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneCandidateRepository
import me.quanebex.colorprism2.creation.api.SceneCandidateStore
import me.quanebex.colorprism2.creation.api.TaggingSyncRepository
import me.quanebex.colorprism2.creation.api.TemplateRepository
import me.quanebex.colorprism2.creation.api.VersionContinueRepository
import me.quanebex.colorprism2.creation.api.VersionCoverRepository
import me.quanebex.colorprism2.creation.api.VersionCritiqueRepository
import me.quanebex.colorprism2.creation.api.VersionEditRepository
import me.quanebex.colorprism2.creation.api.VersionExportRepository
import me.quanebex.colorprism2.creation.core.CreationCoreRuntime
import me.quanebex.colorprism2.debug.DebugConfig
import me.quanebex.colorprism2.feature.creations.CreationCoverLoader
import me.quanebex.colorprism2.feature.chat.ChatViewModel
import me.quanebex.colorprism2.feature.chat.ChatViewModelDelayThreeSeconds
import me.quanebex.colorprism2.feature.chat.PreviewStateHolder
import me.quanebex.colorprism2.feature.chat.PreviewThumbnailLoader
import me.quanebex.colorprism2.feature.chat.SceneCandidateStateHolder
import me.quanebex.colorprism2.feature.chat.StoryboardThumbnailLoader
import me.quanebex.colorprism2.feature.chat.TemplateSaveStateHolder
import me.quanebex.colorprism2.feature.chat.clientOperationIdFactory
import me.quanebex.colorprism2.feature.photo.AlbumStoryViewModel
import me.quanebex.colorprism2.feature.photo.AnalyzedSelectionPlanningGate
import me.quanebex.colorprism2.feature.photo.PhotoSelectionViewModel
import me.quanebex.colorprism2.feature.settings.ModelProfileViewModel
import me.quanebex.colorprism2.feature.settings.SettingViewModel
import me.quanebex.colorprism2.feature.settings.data.SettingsBootstrap
import me.quanebex.colorprism2.feature.settings.data.SettingsStore
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository
import me.quanebex.colorprism2.photo.api.tagging.Tagger
import me.quanebex.colorprism2.photo.core.createAndroidRemotePhotoAnalysisRepository
import me.quanebex.colorprism2.photo.core.NoopTagger
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * 应用主 Koin 模块：装配顶层单例与 ViewModel。
 */
val appModule = module {
    // The cast throws ClassCastException unless the context given to Koin is a
    // ColorPrismApplication. Koin only hands out the application's own logger and creates nothing
    // itself. Like every plain single, it is resolved on the first request and cached.
    single<Logger> { (androidContext() as ColorPrismApplication).appLogger }
    single<LogRingBuffer> { (androidContext() as ColorPrismApplication).logRingBuffer }
    // The runtime is the source of every repository bound below, so it is resolved first whenever
    // any of them is requested.
    single<CreationCoreRuntime> { (androidContext() as ColorPrismApplication).creationRuntime }
    // Each single in this block exposes one runtime property under its interface type, so every
    // consumer of that type shares the runtime's instance. Koin caches the value from the first
    // read, so it never re-reads the property after that.
    single<CreationRepository> { get<CreationCoreRuntime>().repository }
    single<CapabilityRepository> { get<CreationCoreRuntime>().capabilityRepository }
    single<ModelProfileRepository> { get<CreationCoreRuntime>().modelProfileRepository }
    single<IdeaRepository> { get<CreationCoreRuntime>().ideaRepository }
    single<IdeaMediaResolver> { get<CreationCoreRuntime>().ideaMediaResolver }
    single<VersionCoverRepository> { get<CreationCoreRuntime>().versionCoverRepository }
    single<NotificationRepository> { get<CreationCoreRuntime>().notificationRepository }
    single<AlbumUploadRepository> { get<CreationCoreRuntime>().albumUploadRepository }
    single<TaggingSyncRepository> { get<CreationCoreRuntime>().taggingSyncRepository }
    // Resolved by AlbumStoryViewModel as its planning checkpoint store, which keeps planning
    // progress tied to the runtime rather than to the screen.
    single<AlbumStoryPlanningCheckpointStore> { get<CreationCoreRuntime>().albumStoryPlanningCheckpointStore }
    single<ProjectAssetUploadRepository> { get<CreationCoreRuntime>().projectAssetUploadRepository }
    single<CreationSessionWorkflowRepository> { get<CreationCoreRuntime>().creationSessionWorkflowRepository }
    single<ComposerDraftStore> { get<CreationCoreRuntime>().composerDraftStore }
    single<PlaybackRepository> { get<CreationCoreRuntime>().playbackRepository }
    single<PreviewRepository> { get<CreationCoreRuntime>().previewRepository }
    single<PreviewCheckpointStore> { get<CreationCoreRuntime>().previewCheckpointStore }
    single<PreviewMediaResolver> { get<CreationCoreRuntime>().previewMediaResolver }
    single<SceneCandidateRepository> { get<CreationCoreRuntime>().sceneCandidateRepository }
    single<SceneCandidateStore> { get<CreationCoreRuntime>().sceneCandidateStore }
    single<VersionExportRepository> { get<CreationCoreRuntime>().versionExportRepository }
    single<AudioRepository> { get<CreationCoreRuntime>().audioRepository }
    single<VersionEditRepository> { get<CreationCoreRuntime>().versionEditRepository }
    single<CutRevisionRepository> { get<CreationCoreRuntime>().cutRevisionRepository }
    single<VersionCritiqueRepository> { get<CreationCoreRuntime>().versionCritiqueRepository }
    // ChatViewModel gets this runtime instance, so every open project shares the same recovery
    // repository.
    single<GenerationRecoveryRepository> { get<CreationCoreRuntime>().generationRecoveryRepository }
    single<VersionContinueRepository> { get<CreationCoreRuntime>().versionContinueRepository }
    single<TemplateRepository> { get<CreationCoreRuntime>().templateRepository }

    // This is the only ProviderRegistry binding, so AIClient and SettingsBootstrap both receive
    // this one in-memory instance when they ask for that type.
    single<ProviderRegistry> { InMemoryProviderRegistry() }

    // The client is built lazily on first request. Its registry argument resolves to the in-memory
    // registry above.
    single<AIClient> { DefaultAIClient(registry = get()) }

    // === Settings store ===
    single { SettingsStore(get()) }

    // Application-scope CoroutineScope, owned by ColorPrismApplication.
    single<CoroutineScope>(named("appScope")) { (androidContext() as ColorPrismApplication).appScope }

    // SettingsBootstrap is created eagerly when Koin starts.
    single(createdAtStart = true) {
        // Because of createdAtStart, Koin builds this object while the module loads. At that
        // moment it also resolves the settings store, the registry and the appScope read from the
        // application, so those must be obtainable that early.
        SettingsBootstrap(
            store = get(),
            registry = get(),
            scope = get(named("appScope")),
        )
    }

    // Unlike the singles, each ViewModelStoreOwner gets its own instance, which lives as long as
    // that owner.
    viewModel { SettingViewModel(get()) }
    // The view model gets its single constructor argument by type from the bindings above.
    viewModel { ModelProfileViewModel(get()) }

    // Cover loading is a single, so every screen shares one loader. Its idea repository, media
    // resolver and version covers all come from runtime bindings.
    single { CreationCoverLoader(ideas = get(), mediaResolver = get(), versionCovers = get()) }

    // === Chat workspace ===
    // One view model and one set of state holders per opened project; CreationChatScreen asks
    // for them with the project id as parameter. Composer drafts are persisted on appScope, so a
    // write still finishes after the screen leaves.
    factory { (projectId: ProjectId) ->
        ChatViewModel(
            projectId = projectId,
            repository = get(),
            clientOperationIdFactory = ::clientOperationIdFactory,
            composerDraftStore = get(),
            persistenceScope = get(named("appScope")),
            capabilityRepository = get(),
            generationRecoveryRepository = get(),
        )
    }
    // The holder receives projectId.value rather than the wrapper. The shared id factory is
    // wrapped with .value so the holder only sees plain values. Each resolution also creates a new
    // ChatViewModelDelayThreeSeconds for its polling.
    factory { (projectId: ProjectId) ->
        PreviewStateHolder(
            projectId = projectId.value,
            repository = get(),
            creationRepository = get(),
            jobRepository = get(),
            checkpointStore = get(),
            clientOperationIdFactory = { clientOperationIdFactory().value },
            pollDelay = ChatViewModelDelayThreeSeconds(),
        )
    }
    // Like PreviewStateHolder, this receives the raw project id value. The two positional get()
    // calls are matched to the constructor purely by parameter type.
    factory { (projectId: ProjectId) -> SceneCandidateStateHolder(projectId.value, get(), get()) }
    // This line and the two thumbnail loaders below are parameterless factories. Every request
    // returns a fresh instance, so Koin itself carries no state between screens through them.
    factory { TemplateSaveStateHolder(get()) }
    factory { StoryboardThumbnailLoader(mediaResolver = get(), ideaRepository = get()) }
    factory { PreviewThumbnailLoader(get()) }

    // === Photo tagging ===
    // Single PhotoLibrary instance owned by ColorPrismApplication.
    single<PhotoLibrary> { (androidContext() as ColorPrismApplication).photoLibrary }

    // NoopTagger is the only Tagger binding, so anything here that asks for a Tagger receives it.
    single<Tagger> { NoopTagger() }

    // Resolved once and shared by PhotoSelectionViewModel and, through the planning gate, by the
    // album story flow.
    single<PhotoAnalysisRepository> {
        // Combines the Android context with the runtime's remote analysis gateway. The runtime
        // must therefore resolve before this repository can.
        createAndroidRemotePhotoAnalysisRepository(
            context = androidContext(),
            gateway = get<CreationCoreRuntime>().remotePhotoAnalysisGateway,
        )
    }

    // PhotoSelectionViewModel is scoped to its owner like the settings view models. Its uploads,
    // capability, analysis and sync dependencies are all shared singles.
    viewModel {
        // Koin supplies SavedStateHandle only inside a viewModel definition, taking it from the
        // owning ViewModelStoreOwner. A plain factory could not resolve it.
        PhotoSelectionViewModel(
            library = get(),
            savedStateHandle = get<SavedStateHandle>(),
            albumUploads = get<AlbumUploadRepository>(),
            projectAssetUploads = get<ProjectAssetUploadRepository>(),
            capabilityRepository = get<CapabilityRepository>(),
            analysisRepository = get<PhotoAnalysisRepository>(),
            syncRepository = get<TaggingSyncRepository>(),
        )
    }

    // The album story of one selection, from the route "photo/story/{selectionId}?ideaId=". Its
    // commands run in appScope, so a project being created outlives the screen; the planning gate
    // waits for the selection's analysis as the photo screen does.
    factory { (selectionId: PhotoSelectionId, ideaId: IdeaId?) ->
        AlbumStoryViewModel(
            selectionId = selectionId,
            uploads = get(),
            workflow = get(),
            creations = get(),
            commandScope = get(named("appScope")),
            planningCheckpointStore = get(),
            capabilityRepository = get(),
            planningGate = get<PhotoLibrary>().openSelection(selectionId)?.let { selection ->
                AnalyzedSelectionPlanningGate(selection, get(), get())
            },
            resumeIdeaId = ideaId,
        )
    }

    // Built with enabled set to false, around the same ring buffer the application owns.
    single { DebugConfig(enabled = false, ringBuffer = get()) }
}
