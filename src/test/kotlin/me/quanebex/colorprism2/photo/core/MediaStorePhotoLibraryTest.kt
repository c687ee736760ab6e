/*
 * Checks that the Android photo library indexes the stub MediaStore's three seeded images, and
 * that its query builder orders and limits them by capture time.
 */
package me.quanebex.colorprism2.photo.core

import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.quanebex.colorprism2.common.NoopLogger
import me.quanebex.colorprism2.photo.api.query.OrderSpec
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaStorePhotoLibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        PhotoDatabase.create(context).close()
    }

    @Test
    fun indexListsTheMediaStoreImages() = runBlocking {
        // The stub provider is registered before the library is created, so the index reads from
        // it.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val library = createAndroidPhotoLibrary(context, NoopLogger, scope)

        // The index fills asynchronously, so the test takes the first non-empty emission and fails
        // after ten seconds.
        val index = withTimeout(10_000) { library.observeIndex().first { it.isNotEmpty() } }

        // Entries come back in id order, each with its image's size.
        assertEquals(
            listOf(
                "IMG_0001.jpg:content://media/external/images/media/1:64x48",
                "IMG_0002.jpg:content://media/external/images/media/2:80x48",
                "IMG_0003.jpg:content://media/external/images/media/3:96x48",
            ),
            index.map { "${it.photo.displayName}:${it.photo.contentUri}:${it.photo.width}x${it.photo.height}" },
        )
        // Descending capture time with a limit of 2 gives ids 3 and 2, so the stub's capture times
        // rise with the id.
        val newestFirst = library.query().orderBy(OrderSpec.ByCaptureTime(desc = true)).limit(2).execute()
        assertEquals(listOf(3L, 2L), newestFirst.map { it.id.value })
    }
}
