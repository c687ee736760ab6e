/*
 * Builds the creation runtime's object graph from an application context and a config. The config
 * is checked first. Then the Room databases, the stores and one OkHttp client are opened. An
 * identity session and one set of transports follow, and these feed the repositories, the upload
 * and export coordinators and the worker factory. Everything after the opening steps runs inside a
 * try block: any throwable closes the opened resources and is rethrown. On success, the runtime
 * receives a recovery action that chains creation, upload and export recovery, and a close action
 * that releases the same resources.
 */
package me.quanebex.colorprism2.creation.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.room.Room
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.common.NoopLogger
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ExportDestinationKind
import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.RecoverySummary
import me.quanebex.colorprism2.creation.core.candidate.RoomSceneCandidateStore
import me.quanebex.colorprism2.creation.core.composer.RoomComposerDraftStore
import me.quanebex.colorprism2.creation.core.export.ExportDestinationGateway
import me.quanebex.colorprism2.creation.core.export.ExportOperationDatabase
import me.quanebex.colorprism2.creation.core.export.MediaStoreExportDestinationGateway
import me.quanebex.colorprism2.creation.core.export.PlaybackExportArtifactSource
import me.quanebex.colorprism2.creation.core.export.RoomExportOperationStore
import me.quanebex.colorprism2.creation.core.export.SafExportDestinationGateway
import me.quanebex.colorprism2.creation.core.export.VersionExportCoordinator
import me.quanebex.colorprism2.creation.core.identity.AndroidInstallationIdentity
import me.quanebex.colorprism2.creation.core.identity.AndroidRefreshCipherKeyProvider
import me.quanebex.colorprism2.creation.core.identity.EncryptedRefreshCredentialStore
import me.quanebex.colorprism2.creation.core.identity.HttpIdentityApi
import me.quanebex.colorprism2.creation.core.identity.IdempotencyKeyFactory
import me.quanebex.colorprism2.creation.core.identity.IdentitySessionManager
import me.quanebex.colorprism2.creation.core.identity.OutboxIdentityStateListener
import me.quanebex.colorprism2.creation.core.net.AuthenticatedBinaryTransport
import me.quanebex.colorprism2.creation.core.net.AuthenticatedEventStreamTransport
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.DemoProfileTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.addNgrokWarningBypass
import me.quanebex.colorprism2.creation.core.net.validatedApiBaseUrl
import me.quanebex.colorprism2.creation.core.outbox.CreationOutboxDatabase
import me.quanebex.colorprism2.creation.core.outbox.MIGRATION_1_2
import me.quanebex.colorprism2.creation.core.outbox.MIGRATION_2_3
import me.quanebex.colorprism2.creation.core.outbox.MIGRATION_3_4
import me.quanebex.colorprism2.creation.core.outbox.RoomCreationOutbox
import me.quanebex.colorprism2.creation.core.repository.CreationCommandEncoder
import me.quanebex.colorprism2.creation.core.repository.DefaultCreationRepository
import me.quanebex.colorprism2.creation.core.repository.HttpAudioRepository
import me.quanebex.colorprism2.creation.core.repository.HttpCapabilityRepository
import me.quanebex.colorprism2.creation.core.repository.HttpCreationRemoteGateway
import me.quanebex.colorprism2.creation.core.repository.HttpCreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.core.repository.HttpCutRevisionRepository
import me.quanebex.colorprism2.creation.core.repository.HttpGenerationRecoveryRepository
import me.quanebex.colorprism2.creation.core.repository.HttpIdeaMediaResolver
import me.quanebex.colorprism2.creation.core.repository.HttpIdeaRepository
import me.quanebex.colorprism2.creation.core.repository.HttpModelProfileRepository
import me.quanebex.colorprism2.creation.core.repository.HttpNotificationRepository
import me.quanebex.colorprism2.creation.core.repository.HttpPlanningEventSource
import me.quanebex.colorprism2.creation.core.repository.HttpPlaybackRepository
import me.quanebex.colorprism2.creation.core.repository.HttpPreviewMediaResolver
import me.quanebex.colorprism2.creation.core.repository.HttpPreviewRepository
import me.quanebex.colorprism2.creation.core.repository.HttpSceneCandidateRepository
import me.quanebex.colorprism2.creation.core.repository.HttpStoryCatalogRepository
import me.quanebex.colorprism2.creation.core.repository.HttpTemplateRepository
import me.quanebex.colorprism2.creation.core.repository.HttpVersionCoverRepository
import me.quanebex.colorprism2.creation.core.repository.HttpVersionCritiqueRepository
import me.quanebex.colorprism2.creation.core.repository.HttpVersionEditRepository
import me.quanebex.colorprism2.creation.core.repository.RoomCreationLocalStore
import me.quanebex.colorprism2.creation.core.repository.SharedPreferencesAlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.core.repository.SharedPreferencesPreviewCheckpointStore
import me.quanebex.colorprism2.creation.core.repository.StoryBackedIdeaRepository
import me.quanebex.colorprism2.creation.core.tagging.DefaultTaggingSyncRepository
import me.quanebex.colorprism2.creation.core.tagging.HttpRemotePhotoAnalysisGateway
import me.quanebex.colorprism2.creation.core.upload.ALBUM_UPLOAD_MIGRATION_1_2
import me.quanebex.colorprism2.creation.core.upload.AlbumUploadBatchIdFactory
import me.quanebex.colorprism2.creation.core.upload.AlbumUploadClock
import me.quanebex.colorprism2.creation.core.upload.AlbumUploadCoordinator
import me.quanebex.colorprism2.creation.core.upload.AlbumUploadDatabase
import me.quanebex.colorprism2.creation.core.upload.AlbumUploadProcessor
import me.quanebex.colorprism2.creation.core.upload.HttpAlbumUploadRemote
import me.quanebex.colorprism2.creation.core.upload.HttpProjectAssetUploadRemote
import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadBatchIdFactory
import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadClock
import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadCoordinator
import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadDatabase
import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadProcessor
import me.quanebex.colorprism2.creation.core.upload.ReadyLocalAssetSource
import me.quanebex.colorprism2.creation.core.upload.RoomAlbumUploadCheckpointStore
import me.quanebex.colorprism2.creation.core.upload.RoomProjectAssetUploadCheckpointStore
import me.quanebex.colorprism2.creation.core.work.CreationCommandScheduler
import me.quanebex.colorprism2.creation.core.work.CreationWorkerFactory
import me.quanebex.colorprism2.creation.core.work.DeferredWorkerFactory
import me.quanebex.colorprism2.creation.core.work.EpochMillisClock
import me.quanebex.colorprism2.creation.core.work.OutboxCommandProcessor
import me.quanebex.colorprism2.creation.core.work.ProjectAssetUploadWorkScheduler
import me.quanebex.colorprism2.creation.core.work.WorkManagerAlbumUploadEnqueuer
import me.quanebex.colorprism2.creation.core.work.WorkManagerCreationWorkEnqueuer
import me.quanebex.colorprism2.creation.core.work.WorkManagerProjectAssetUploadEnqueuer
import me.quanebex.colorprism2.creation.core.work.WorkerIdFactory
import me.quanebex.colorprism2.creation.core.work.AlbumUploadWorkScheduler
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy
import okhttp3.OkHttpClient

/**
 * Keeps no state of its own. Each call to create builds a separate runtime with its own database
 * handles and HTTP client, and these are released only through the closeAction handed to that
 * runtime.
 */
public object CreationCoreFactory {

    /**
     * Validation runs before any database builder, so a bad config throws IllegalArgumentException
     * before any storage object is created. A null photoLibrary makes the upload copy source
     * return null for every asset. When deferredWorkerFactory is given, the real worker factory is
     * installed into it and the runtime receives the deferred one in its place.
     */
    public fun create(
        context: Context,
        config: CreationCoreConfig,
        logger: Logger = NoopLogger,
        photoLibrary: PhotoLibrary? = null,
        deferredWorkerFactory: DeferredWorkerFactory? = null,
    ): CreationCoreRuntime {
        // The application context is used for every database, preferences file, content resolver
        // and WorkManager lookup below. This ties them to the process instead of to whatever
        // component was passed in.
        val appContext = context.applicationContext
        // Must stay ahead of the builders, because the name checks, including the rule that
        // database names differ, are meant to fail before any Room builder is created.
        validateConfig(config, appContext)
        // The migrations chain 1 to 2, 2 to 3 and 3 to 4. A device on schema 1 therefore walks
        // through all three steps when Room opens the file. Raising the schema version without
        // adding a migration here makes Room fail when the database is first opened.
        val database = Room.databaseBuilder(
            appContext,
            CreationOutboxDatabase::class.java,
            config.databaseName,
        ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
            .build()
        // Only one migration is registered for the album upload database. The project asset upload
        // database and the export operation database below register none, so any schema change
        // there needs a migration added at the matching builder.
        val albumUploadDatabase = Room.databaseBuilder(
            appContext,
            AlbumUploadDatabase::class.java,
            config.albumUploadDatabaseName,
        )
            .addMigrations(ALBUM_UPLOAD_MIGRATION_1_2)
            .build()
        // Shares its DAO with both the project asset upload coordinator and its worker-side
        // processor, through one checkpoint store.
        val projectAssetUploadDatabase = Room.databaseBuilder(
            appContext,
            ProjectAssetUploadDatabase::class.java,
            config.projectAssetUploadDatabaseName,
        ).build()
        // Opened through the store's own factory instead of a builder here. It is closed together
        // with the Room databases in both cleanup paths.
        val composerDraftStore = RoomComposerDraftStore.open(
            context = appContext,
            databaseName = config.composerDraftDatabaseName,
        )
        // Like the composer draft store, it owns its database and is closed by the store itself in
        // both cleanup paths.
        val sceneCandidateStore = RoomSceneCandidateStore.open(
            context = appContext,
            databaseName = config.sceneCandidateDatabaseName,
        )
        // Backed by SharedPreferences, so neither the success path nor the failure path has a
        // close step for it.
        val previewCheckpointStore = SharedPreferencesPreviewCheckpointStore(
            context = appContext,
            preferencesName = config.previewCheckpointPreferencesName,
        )
        // Holds export operation rows for the version export coordinator. Its database name takes
        // part in the distinct-name check in validateConfig.
        val exportOperationDatabase = Room.databaseBuilder(
            appContext,
            ExportOperationDatabase::class.java,
            config.exportOperationDatabaseName,
        ).build()
        // One client serves every HTTP component, and the builder extension receives the API base
        // URL. The client is built before the try block, so both cleanup paths shut down its
        // dispatcher and evict its connections.
        val okHttpClient = OkHttpClient.Builder()
            .addNgrokWarningBypass(config.apiBaseUrl)
            .build()

        // Every construction step from here on is covered. Any Throwable, including errors and
        // cancellation, triggers the same closes as closeAction and then propagates to the caller.
        return try {
            // This clock is shared by the outbox listener, the remote gateway, the command
            // processor, the repository and the worker factory. The upload coordinators get their
            // own clock types built over the same System.currentTimeMillis source.
            val clock = EpochMillisClock(System::currentTimeMillis)
            // The outbox DAO lives in the same database that RoomCreationLocalStore wraps further
            // down, so queued commands and local creation state share one file.
            val outbox = RoomCreationOutbox(database.outboxDao())
            // WorkManager is reached through a provider lambda, so WorkManager.getInstance runs
            // when the enqueuer asks for it, not while the factory is building the graph.
            val scheduler = CreationCommandScheduler(
                enqueuer = WorkManagerCreationWorkEnqueuer(
                    workManagerProvider = { WorkManager.getInstance(appContext) },
                ),
            )
            // The identity session manager reports state changes through this listener. The
            // listener holds the same outbox, scheduler and clock used by the command path.
            val identityListener = OutboxIdentityStateListener(outbox, scheduler, clock)
            val packageName = appContext.packageName
            // Keystore aliases only get characters that are safe in an alias.
            val safePackageName = packageName.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            // For a package name such as "com.example.app", the alias is
            // "com.example.app.creation.identity.p256". A package name containing a character such
            // as "+" would have it replaced with "_" first.
            val identityAlias = "$safePackageName.creation.identity.p256"
            // Built in both modes. Its publicJwk also forms part of the version cover cache scope,
            // which ties cached covers to this installation's key.
            val identityKey = AndroidInstallationIdentity(identityAlias)
            // Stored under noBackupFilesDir, so Android auto backup does not copy the encrypted
            // refresh credential to another device.
            val credentialFile = File(
                appContext.noBackupFilesDir,
                "creation/refresh-credential-v1.json",
            )
            // Uses a different suffix from the identity alias, so the AES cipher key and the P-256
            // identity key never share a keystore entry.
            val cipherKeyAlias = "$safePackageName.creation.refresh.aes"
            val refreshCredentialStore = EncryptedRefreshCredentialStore(
                file = credentialFile,
                keyProvider = AndroidRefreshCipherKeyProvider(cipherKeyAlias),
            )
            // Built even in demo mode, where only the authenticated transport would use it as a
            // session provider. The idempotency key factory prefixes each key with its scope: a
            // scope "s" yields "s:" followed by a random UUID.
            val identitySessionManager = IdentitySessionManager(
                packageName = packageName,
                identity = identityKey,
                credentialStore = refreshCredentialStore,
                api = HttpIdentityApi(
                    baseUrl = config.apiBaseUrl,
                    client = okHttpClient,
                    allowLoopbackHttp = config.allowLoopbackHttp,
                ),
                keyFactory = IdempotencyKeyFactory { scope ->
                    "$scope:${UUID.randomUUID()}"
                },
                stateListener = identityListener,
            )
            // These four vals are declared without initializers. Kotlin accepts assigning them
            // inside let because let runs its block exactly once, but each branch must still
            // assign all four or the code will not compile.
            val requestTransport: AuthenticatedReadTransport
            val commandTransport: FrozenCommandTransport
            val binaryTransport: AuthenticatedBinaryTransport
            val eventTransport: AuthenticatedEventStreamTransport?
            if (config.demoMode) {
                // In demo mode one object fills three transport roles and there is no event
                // stream. As a result, the repository gets no planning event source and the idea
                // repository is not wrapped with the story catalog.
                DemoProfileTransport(
                    baseUrl = config.apiBaseUrl,
                    client = okHttpClient,
                    profile = config.demoProfile,
                    allowLoopbackHttp = config.allowLoopbackHttp,
                ).let {
                    requestTransport = it
                    commandTransport = it
                    binaryTransport = it
                    eventTransport = null
                }
            } else {
                // One authenticated transport fills all four roles and gets its session from
                // identitySessionManager, so reads, commands, binary transfers and event streams
                // share the same session handling.
                AuthenticatedHttpTransport(
                    baseUrl = config.apiBaseUrl,
                    client = okHttpClient,
                    sessionProvider = identitySessionManager,
                    allowLoopbackHttp = config.allowLoopbackHttp,
                ).let {
                    requestTransport = it
                    commandTransport = it
                    binaryTransport = it
                    eventTransport = it
                }
            }
            // Reads go through the request transport and commands through the frozen command
            // transport. The clock is the same one the outbox and processor use.
            val remoteGateway = HttpCreationRemoteGateway(
                transport = requestTransport,
                commandTransport = commandTransport,
                clock = clock,
            )
            // The processor works on the same outbox the repository and the identity listener see.
            // Each call to the worker id factory yields a new random UUID string.
            val commandProcessor = OutboxCommandProcessor(
                repository = outbox,
                transport = commandTransport,
                clock = clock,
                workerIdFactory = WorkerIdFactory { java.util.UUID.randomUUID().toString() },
            )

            // The command encoder uses two independent UUID factories, so a command's id and its
            // idempotency key are never the same value. planningEventSource is null whenever
            // eventTransport is null, which happens only in demo mode.
            val repository = DefaultCreationRepository(
                localStore = RoomCreationLocalStore(database),
                remoteGateway = remoteGateway,
                commandEncoder = CreationCommandEncoder(
                    commandIdFactory = { CreationCommandId(UUID.randomUUID().toString()) },
                    idempotencyKeyFactory = { UUID.randomUUID().toString() },
                ),
                scheduler = scheduler,
                clock = clock,
                logger = logger,
                planningEventSource = eventTransport?.let(::HttpPlanningEventSource),
            )
            // This one instance is shared by the runtime and by the export artifact source, so
            // exports read playback through the same command transport.
            val playbackRepository = HttpPlaybackRepository(commandTransport)
            // The same object is handed to the runtime twice, as generationRecoveryRepository and
            // as versionContinueRepository.
            val generationRecoveryRepository = HttpGenerationRecoveryRepository(
                readTransport = requestTransport,
                commandTransport = commandTransport,
            )
            // Each checkpoint store is shared between its upload coordinator and the matching
            // worker-side processor, so work scheduled by one is read back by the other.
            val albumUploadCheckpoints = RoomAlbumUploadCheckpointStore(albumUploadDatabase.dao())
            val projectAssetUploadCheckpoints =
                RoomProjectAssetUploadCheckpointStore(projectAssetUploadDatabase.dao())
            // Returns null when photoLibrary is null, when openSelection yields null, or when
            // openReadyCopy yields null. Both upload processors use this one source, and the raw
            // string ids are wrapped in PhotoSelectionId and LocalAssetId only here.
            val copySource = object : ReadyLocalAssetSource {
                override suspend fun open(
                    selectionId: String,
                    localAssetId: String,
                ): ReadyLocalAssetCopy? = photoLibrary?.openSelection(PhotoSelectionId(selectionId))
                    ?.openReadyCopy(LocalAssetId(localAssetId))
            }
            // Batch ids are random UUID strings and times come from the system clock. Work is
            // scheduled through its own WorkManager enqueuer, separate from the command scheduler.
            val projectAssetUploadRepository = ProjectAssetUploadCoordinator(
                store = projectAssetUploadCheckpoints,
                scheduler = ProjectAssetUploadWorkScheduler(
                    enqueuer = WorkManagerProjectAssetUploadEnqueuer(
                        workManagerProvider = { WorkManager.getInstance(appContext) },
                    ),
                ),
                batchIdFactory = ProjectAssetUploadBatchIdFactory { UUID.randomUUID().toString() },
                clock = ProjectAssetUploadClock(System::currentTimeMillis),
            )
            // Mirrors the project asset coordinator: it has its own checkpoint store, a
            // WorkManager enqueuer, UUID batch ids and a system clock.
            val albumUploadRepository = AlbumUploadCoordinator(
                store = albumUploadCheckpoints,
                scheduler = AlbumUploadWorkScheduler(
                    enqueuer = WorkManagerAlbumUploadEnqueuer(
                        workManagerProvider = { WorkManager.getInstance(appContext) },
                    ),
                ),
                batchIdFactory = AlbumUploadBatchIdFactory { UUID.randomUUID().toString() },
                clock = AlbumUploadClock(System::currentTimeMillis),
            )
            // The storage access gateway is built unconditionally and serves
            // USER_SELECTED_DOCUMENT on every API level.
            val documentGateway: ExportDestinationGateway =
                SafExportDestinationGateway(appContext.contentResolver)
            // MediaStore exports are only possible on Android 10 (API 29) and newer.
            val mediaStoreGateway: ExportDestinationGateway? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Passes the app's package name as owner, together with the application
                    // content resolver.
                    MediaStoreExportDestinationGateway(
                        contentResolver = appContext.contentResolver,
                        ownerPackageName = appContext.packageName,
                    )
                } else {
                    // Left null on API levels below 29. The gateway lambda below turns a request
                    // for this destination into an error at export time, not at build time.
                    null
                }
            // The coordinator receives the API level, a store on the export database and an
            // artifact source. The artifact source downloads with the shared client into a
            // "version-exports" folder under the app cache. Operation ids and tokens are separate
            // random UUIDs.
            val versionExportRepository = VersionExportCoordinator(
                apiLevel = Build.VERSION.SDK_INT,
                store = RoomExportOperationStore(exportOperationDatabase.dao()),
                source = PlaybackExportArtifactSource(
                    playbackRepository = playbackRepository,
                    httpClient = okHttpClient,
                    cacheDirectory = File(appContext.cacheDir, "version-exports"),
                ),
                gateway = { destination ->
                    when (destination) {
                        // The when is exhaustive over ExportDestinationKind with no else branch,
                        // so adding a new kind fails compilation until it is mapped here.
                        ExportDestinationKind.USER_SELECTED_DOCUMENT -> documentGateway

                        // On devices below API 29, requireNotNull throws IllegalArgumentException
                        // with this message whenever a MediaStore export reaches the gateway
                        // lambda.
                        ExportDestinationKind.SYSTEM_MEDIA_STORE ->
                            requireNotNull(mediaStoreGateway) {
                                "MediaStore exports require Android 10 or newer"
                            }
                    }
                },
                operationIdFactory = { ExportOperationId(UUID.randomUUID().toString()) },
                tokenFactory = { UUID.randomUUID().toString() },
                logger = logger,
            )

            // The worker factory gets the same processor, scheduler, clock and checkpoint stores
            // as the foreground side. The album and project asset processors each build their own
            // HttpAlbumUploadRemote over the same three transports.
            val creationWorkerFactory = CreationWorkerFactory(
                processor = commandProcessor,
                commandScheduler = scheduler,
                clock = clock,
                albumUploadProcessor = AlbumUploadProcessor(
                    checkpointStore = albumUploadCheckpoints,
                    copySource = copySource,
                    remote = HttpAlbumUploadRemote(commandTransport, requestTransport, binaryTransport),
                ),
                projectAssetUploadProcessor = ProjectAssetUploadProcessor(
                    checkpointStore = projectAssetUploadCheckpoints,
                    copySource = copySource,
                    remote = HttpProjectAssetUploadRemote(
                        commandTransport = commandTransport,
                        transferRemote = HttpAlbumUploadRemote(commandTransport, requestTransport, binaryTransport),
                    ),
                ),
            )
            // Installed before the runtime is returned, so a deferred factory registered elsewhere
            // can already delegate to the real one when the runtime hands it out.
            deferredWorkerFactory?.install(creationWorkerFactory)

            // Most repositories are built inline from the shared request and command transports.
            // The version cover cache scope combines the base URL with the identity public key, so
            // a change in either gives a different scope.
            CreationCoreRuntime(
                repository = repository,
                capabilityRepository = HttpCapabilityRepository(requestTransport),
                modelProfileRepository = HttpModelProfileRepository(
                    reads = requestTransport,
                    commands = commandTransport,
                ),
                ideaRepository = HttpIdeaRepository(
                    transport = requestTransport,
                    commandTransport = commandTransport,
                ).let { remote ->
                    if (config.demoMode) {
                        // Demo mode exposes the plain HTTP idea repository.
                        remote
                    } else {
                        // Outside demo mode, the ideas are wrapped with a story catalog. The
                        // catalog takes the base URL and shared client directly, plus the two
                        // transports for favorites.
                        StoryBackedIdeaRepository(
                            ideas = remote,
                            stories = HttpStoryCatalogRepository(
                                baseUrl = config.apiBaseUrl,
                                client = okHttpClient,
                                allowLoopbackHttp = config.allowLoopbackHttp,
                                favoriteReadTransport = requestTransport,
                                favoriteCommandTransport = commandTransport,
                            ),
                        )
                    }
                },
                ideaMediaResolver = HttpIdeaMediaResolver(
                    commandTransport = commandTransport,
                    mediaClient = okHttpClient,
                    allowLoopbackHttp = config.allowLoopbackHttp,
                ),
                versionCoverRepository = HttpVersionCoverRepository(
                    transport = requestTransport,
                    cacheDirectory = File(appContext.cacheDir, "version-covers"),
                    cacheScope = "${config.apiBaseUrl}|${identityKey.publicJwk}",
                ),
                notificationRepository = HttpNotificationRepository(
                    transport = requestTransport,
                    commandTransport = commandTransport,
                ),
                albumUploadRepository = albumUploadRepository,
                taggingSyncRepository = DefaultTaggingSyncRepository(
                    commandTransport = commandTransport,
                    readTransport = requestTransport,
                ),
                remotePhotoAnalysisGateway = HttpRemotePhotoAnalysisGateway(
                    commands = commandTransport,
                    reads = requestTransport,
                ),
                albumStoryPlanningCheckpointStore = SharedPreferencesAlbumStoryPlanningCheckpointStore(
                    context = appContext,
                    preferencesName = config.albumStoryPlanningPreferencesName,
                ),
                projectAssetUploadRepository = projectAssetUploadRepository,
                creationSessionWorkflowRepository = HttpCreationSessionWorkflowRepository(
                    readTransport = requestTransport,
                    commandTransport = commandTransport,
                ),
                composerDraftStore = composerDraftStore,
                playbackRepository = playbackRepository,
                previewRepository = HttpPreviewRepository(
                    readTransport = requestTransport,
                    commandTransport = commandTransport,
                ),
                previewCheckpointStore = previewCheckpointStore,
                previewMediaResolver = HttpPreviewMediaResolver(okHttpClient),
                sceneCandidateRepository = HttpSceneCandidateRepository(
                    readTransport = requestTransport,
                    commandTransport = commandTransport,
                ),
                sceneCandidateStore = sceneCandidateStore,
                versionExportRepository = versionExportRepository,
                audioRepository = HttpAudioRepository(requestTransport),
                versionEditRepository = HttpVersionEditRepository(commandTransport),
                cutRevisionRepository = HttpCutRevisionRepository(
                    commandTransport = commandTransport,
                    readTransport = requestTransport,
                ),
                versionCritiqueRepository = HttpVersionCritiqueRepository(commandTransport),
                generationRecoveryRepository = generationRecoveryRepository,
                versionContinueRepository = generationRecoveryRepository,
                templateRepository = HttpTemplateRepository(
                    requestTransport = requestTransport,
                    commandTransport = commandTransport,
                ),
                workerFactory = deferredWorkerFactory ?: creationWorkerFactory,
                recoverAction = recover@{
                    // Creation recovery runs first. Any result other than Success is returned
                    // unchanged, and upload and export recovery do not run in that case.
                    val creationResult = repository.recover()
                    // Only a Success carrying a RecoverySummary continues. Its value is later
                    // copied with the upload and export counts added.
                    val recoveredWork = creationResult as? CreationResult.Success<RecoverySummary>
                        ?: return@recover creationResult
                    // Album, project asset and export recovery run in this order after creation
                    // recovery has succeeded.
                    val albumResets = albumUploadRepository.recover()
                    val projectAssetResets = projectAssetUploadRepository.recover()
                    // Export recovery returns a collection and only its size is added. For
                    // example, 2 recovered commands plus 1 album reset, 0 project asset resets and
                    // 3 export entries gives a recoveredCommandCount of 6.
                    val exportResets = versionExportRepository.recover()
                    // Upload and export resets count as recovered work too.
                    CreationResult.Success(
                        recoveredWork.value.copy(
                            recoveredCommandCount = recoveredWork.value.recoveredCommandCount +
                                albumResets +
                                projectAssetResets +
                                exportResets.size,
                        ),
                    )
                },
                closeAction = {
                    database.close()
                    albumUploadDatabase.close()
                    projectAssetUploadDatabase.close()
                    composerDraftStore.close()
                    sceneCandidateStore.close()
                    exportOperationDatabase.close()
                    okHttpClient.dispatcher.executorService.shutdown()
                    okHttpClient.connectionPool.evictAll()
                    okHttpClient.cache?.close()
                },
            )
        } catch (error: Throwable) {
            // Mirrors closeAction step for step. Every handle opened before the try is closed,
            // including the client, before the original throwable is rethrown.
            database.close()
            albumUploadDatabase.close()
            projectAssetUploadDatabase.close()
            composerDraftStore.close()
            sceneCandidateStore.close()
            exportOperationDatabase.close()
            // ExecutorService.shutdown stops the dispatcher from accepting new calls but does not
            // interrupt calls already running.
            okHttpClient.dispatcher.executorService.shutdown()
            // Closes the idle pooled connections left after the dispatcher is shut down.
            okHttpClient.connectionPool.evictAll()
            // The builder above configures no cache, so cache is null here and this call does
            // nothing.
            okHttpClient.cache?.close()
            // Rethrows the original throwable, so the caller sees the construction failure and not
            // a wrapped one.
            throw error
        }
    }

    /**
     * Checks, in order: demo mode restrictions, the API base URL, non-blank names, and that the
     * six database names differ. The first failing require throws IllegalArgumentException with
     * its message.
     */
    private fun validateConfig(config: CreationCoreConfig, context: Context) {
        if (config.demoMode) {
            // Demo mode is refused unless the manifest's debuggable flag is set. This is read at
            // run time from applicationInfo, not from a build constant.
            require(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                "Demo mode is available only in debuggable builds"
            }
            // "baseline" is the only demo profile accepted, and the comparison is exact, so
            // different casing is rejected.
            require(config.demoProfile == "baseline") {
                "Unsupported demo profile: ${config.demoProfile}"
            }
        }
        // The returned value is not kept. The transports and repositories receive
        // config.apiBaseUrl as the raw string, and the same loopback flag is passed on to them.
        config.apiBaseUrl.validatedApiBaseUrl("Creation API", config.allowLoopbackHttp)
        // isNotBlank rejects empty strings and strings made only of whitespace, so "  " fails just
        // like "".
        require(config.databaseName.isNotBlank()) { "Creation database name must not be blank" }
        require(config.albumUploadDatabaseName.isNotBlank()) {
            "Album upload database name must not be blank"
        }
        require(config.composerDraftDatabaseName.isNotBlank()) {
            "Composer draft database name must not be blank"
        }
        require(config.sceneCandidateDatabaseName.isNotBlank()) {
            "Scene candidate database name must not be blank"
        }
        require(config.exportOperationDatabaseName.isNotBlank()) {
            "Export operation database name must not be blank"
        }
        require(config.projectAssetUploadDatabaseName.isNotBlank()) {
            "Project asset upload database name must not be blank"
        }
        // This is the only preferences name checked here. It is excluded from the distinct-name
        // check below, because that check covers database files only.
        require(config.albumStoryPlanningPreferencesName.isNotBlank()) {
            "Album story planning preferences name must not be blank"
        }
        // distinct compares the names exactly and is case-sensitive. If databaseName equals
        // exportOperationDatabaseName, the list collapses to 5 entries and this require fails
        // before two stores could share one file.
        require(
            listOf(
                config.databaseName,
                config.albumUploadDatabaseName,
                config.composerDraftDatabaseName,
                config.sceneCandidateDatabaseName,
                config.exportOperationDatabaseName,
                config.projectAssetUploadDatabaseName,
            ).distinct().size == 6,
        ) {
            "Creation runtime databases must use different names"
        }
    }
}
