package me.quanebex.colorprism2.photo.core.analysis

import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.quanebex.colorprism2.common.NoopLogger
import me.quanebex.colorprism2.creation.api.AlbumUploadStartRequest
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.core.CreationCoreConfig
import me.quanebex.colorprism2.creation.core.CreationCoreFactory
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisGateway
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisItem
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisJob
import me.quanebex.colorprism2.photo.core.createAndroidPhotoLibrary
import me.quanebex.colorprism2.photo.core.createAndroidRemotePhotoAnalysisRepository
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Analysis of a selection through the app's own HTTP gateway against the creation API stand-in,
 * then the repository's rules around the gateway, with a recording gateway that fails every asset
 * on its first submit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubImageDecoderShadow::class])
class RemotePhotoAnalysisRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        PhotoDatabase.create(context).close()
    }

    /**
     * submit reports every asset FAILED, and retry reports only the retried ids SUCCEEDED; each
     * call is logged after its job is built, so job ids run job-0, job-1.
     */
    private class RecordingGateway(private val sources: Map<String, String>) : RemotePhotoAnalysisGateway {
        val calls = mutableListOf<String>()
        override val modelVersion = "test-model"

        override suspend fun submit(scopeId: String, assetIds: List<String>, operationId: String) =
            job(scopeId, assetIds, retried = emptyList()).also { calls += "submit $assetIds" }

        override suspend fun retry(scopeId: String, assetIds: List<String>, operationId: String, retryAssetIds: List<String>) =
            job(scopeId, assetIds, retryAssetIds).also { calls += "retry $retryAssetIds" }

        /**
         * Every job this gateway returns already says succeeded, and a call to get fails the test.
         */
        override suspend fun get(jobId: String): RemotePhotoAnalysisJob = error("no job is polled here")

        private fun job(scopeId: String, assetIds: List<String>, retried: List<String>) = RemotePhotoAnalysisJob(
            "job-${calls.size}", scopeId, "succeeded", modelVersion,
            assetIds.map { id ->
                val status = if (id in retried) PhotoAnalysisStatus.SUCCEEDED else PhotoAnalysisStatus.FAILED
                // Each snapshot takes its source hash from the map by server id, and only failed
                // ones get a failure code; getValue throws for an id missing from the map.
                RemotePhotoAnalysisItem(id, AssetAnalysisSnapshot(
                    LocalAssetId(id), sources.getValue(id), modelVersion, status, 64, 48,
                    failureCode = "analysis_failed".takeIf { status == PhotoAnalysisStatus.FAILED },
                ))
            },
        )
    }

    @Test
    fun analysisOfAnUploadedSelectionRunsOnTheCreationApiAndIsStored() = runBlocking {
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        AndroidKeyStoreStandIn.install()
        CreationApiStandIn().start().use { api ->
            // The runtime and its gateway as ColorPrismApplication and di/AppModule.kt build them.
            val library = createAndroidPhotoLibrary(context, NoopLogger, scope)
            val runtime = CreationCoreFactory.create(
                context, CreationCoreConfig(api.baseUrl, allowLoopbackHttp = true), photoLibrary = library,
            )
            // The test WorkManager uses the runtime's worker factory, so queued upload work is
            // built by the runtime, and it runs that work on a synchronous executor.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                context,
                Configuration.Builder().setWorkerFactory(runtime.workerFactory).setExecutor(SynchronousExecutor()).build(),
            )
            val selection = library.createSelection()
            selection.add(listOf(1L, 2L).map { "content://media/external/images/media/$it" })
            // Uploads the selection's assets with consent confirmed.
            runtime.albumUploadRepository.start(AlbumUploadStartRequest(selection.id, selection.state.value.localAssets, consentConfirmed = true))
            // The upload worker runs when its constraints and delay are met, as on a device.
            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            val upload = withTimeout(60_000) {
                // observe(...).first() takes the current upload state, which may be null before
                // the first write.
                var state = runtime.albumUploadRepository.observe(selection.id).first()
                while (state?.status != AlbumUploadStatus.READY) {
                    // Each pass releases whatever work is still enqueued, then waits 25 ms and
                    // checks again, so work enqueued by a finished worker also runs.
                    WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
                        driver.setAllConstraintsMet(it.id)
                        driver.setInitialDelayMet(it.id)
                    }
                    delay(25)
                    state = runtime.albumUploadRepository.observe(selection.id).first()
                }
                state
            }
            val repository = createAndroidRemotePhotoAnalysisRepository(context, runtime.remotePhotoAnalysisGateway)
            // Binds each local asset to its server id; !! requires a ready upload to have given
            // every asset one.
            repository.bindUploadedSelection(selection, upload.assets.associate { it.localAssetId to it.serverAssetId!! })
            // Each call polls the server's job once, as the photo screen does: queued, running, done.
            withTimeout(60_000) {
                // Loops until every asset reports SUCCEEDED, bounded by a minute.
                do {
                    repository.analyzeSelection(selection)
                    delay(25)
                } while (repository.observe(selection.id).first().assets.any { it.status != PhotoAnalysisStatus.SUCCEEDED })
            }
            // A new repository instance sees the same results, so they were written to the
            // database.
            val stored = createAndroidRemotePhotoAnalysisRepository(context, runtime.remotePhotoAnalysisGateway)
                .observe(selection.id).first().assets
            assertEquals(listOf(listOf("image"), listOf("image")), stored.map { it.tags })
            // Results keep each asset's local SHA-256 as their source hash.
            assertEquals(selection.state.value.localAssets.map { it.sha256 }, stored.map { it.sourceSha256 })
            // The work database is closed before the runtime.
            WorkManagerTestInitHelper.closeWorkDatabase()
            runtime.close()
        }
    }

    @Test
    fun analysesOnlyBoundSelectionsStoresTheResultAndRetriesOneAsset() = runBlocking {
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val selection = createAndroidPhotoLibrary(context, NoopLogger, scope).createSelection()
        selection.add(listOf(1L, 2L).map { "content://media/external/images/media/$it" })
        val (first, second) = selection.state.value.localAssets
        val gateway = RecordingGateway(mapOf("up-1" to first.sha256!!, "up-2" to second.sha256!!))
        val repository = createAndroidRemotePhotoAnalysisRepository(context, gateway)
        // Current per-asset statuses from the repository's flow, in selection order.
        suspend fun statuses() = repository.observe(selection.id).first().assets.map { it.status }

        // Before binding, assets wait and the gateway is never called.
        repository.analyzeSelection(selection)
        assertEquals(listOf(PhotoAnalysisStatus.WAITING, PhotoAnalysisStatus.WAITING), statuses())
        assertEquals(emptyList<String>(), gateway.calls)

        repository.bindUploadedSelection(selection, mapOf(first.id to "up-1", second.id to "up-2"))
        // Two analyses after binding make one submit: assets the first call left FAILED are not
        // sent again.
        repository.analyzeSelection(selection)
        repository.analyzeSelection(selection)
        assertEquals(listOf(PhotoAnalysisStatus.FAILED, PhotoAnalysisStatus.FAILED), statuses())
        assertEquals(listOf("submit [up-1, up-2]"), gateway.calls)
        // A fresh repository reads the same failures back.
        assertEquals(
            listOf(PhotoAnalysisStatus.FAILED, PhotoAnalysisStatus.FAILED),
            createAndroidRemotePhotoAnalysisRepository(context, gateway).observe(selection.id).first().assets.map { it.status },
        )

        // retry sends only the second asset, which the gateway then reports SUCCEEDED;
        // continueWithoutAnalysis marks the first by id and source hash without any gateway call.
        repository.retry(selection, second.id)
        repository.continueWithoutAnalysis(selection.id, first.id, first.sha256!!)
        assertEquals(listOf(PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS, PhotoAnalysisStatus.SUCCEEDED), statuses())
        assertEquals(listOf("submit [up-1, up-2]", "retry [up-2]"), gateway.calls)
    }
}
