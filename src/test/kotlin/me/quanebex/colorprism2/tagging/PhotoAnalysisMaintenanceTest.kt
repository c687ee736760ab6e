/*
 * Runs PhotoAnalysisMaintenance.runBatch against a photo library backed by a stub MediaStore
 * provider, and checks each gate in turn: disabled, then missing permission, then a completed
 * batch. The store, the permission check and status all come from
 * PhotoAnalysisMaintenanceScheduler for the same context. Enabling through the store and granting
 * the permission between calls moves the same maintenance object from one result to the next. The
 * analyze lambda only records photo ids, so the test can check which photos were handed over and
 * in what order.
 */
package me.quanebex.colorprism2.tagging

import android.Manifest
import android.provider.MediaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.common.NoopLogger
import me.quanebex.colorprism2.photo.api.query.OrderSpec
import me.quanebex.colorprism2.photo.core.createAndroidPhotoLibrary
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoAnalysisMaintenanceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The library gets this scope too. tearDown cancels it so the library's work does not outlive
     * the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        PhotoDatabase.create(context).close()
    }

    @Test
    fun batchAnalysesTheLibraryOldestFirstOnlyOnceEnabledAndPermitted() = runBlocking {
        // Queries that the library makes against MediaStore.AUTHORITY resolve to the stub
        // provider. It has to be registered before the library is created.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val library = createAndroidPhotoLibrary(context, NoopLogger, scope)
        val scheduler = PhotoAnalysisMaintenanceScheduler
        val analysed = mutableListOf<Long>()
        // The page query that PhotoAnalysisMaintenanceWorker hands to the batch.
        val maintenance = PhotoAnalysisMaintenance(
            store = scheduler.store(context),
            hasPermission = { scheduler.hasMediaPermission(context) },
            loadPage = { offset, limit ->
                library.refresh()
                library.query().orderBy(OrderSpec.ByCaptureTime(desc = false)).offset(offset).limit(limit).execute()
            },
            analyze = { photos -> analysed += photos.map { it.id.value } },
        )

        // Disabled is what the app leaves at start.
        assertEquals(MaintenanceBatchResult.Disabled, maintenance.runBatch())
        // A cursor of 1 starts the batch past the oldest photo. Only ids 2 and 3 reach analyze,
        // and once the last page is done the stored cursor is back at 0.
        scheduler.store(context).update { it.copy(enabled = true, cursor = 1) }
        assertEquals(MaintenanceBatchResult.PermissionRequired, maintenance.runBatch())
        // Until this grant, hasPermission gives false even though maintenance is enabled.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(MaintenanceBatchResult.Completed(processed = 2, hasMore = false), maintenance.runBatch())
        assertEquals(listOf(2L, 3L), analysed)
        assertEquals(PhotoAnalysisMaintenanceState(enabled = true, cursor = 0), scheduler.status(context))
    }
}
