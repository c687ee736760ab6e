/*
 * Imports MediaStore content URIs through the Android photo library under Robolectric and checks
 * the result in the selection's state, the private copy files and the photo database rows. A stub
 * content provider registered under the MediaStore authority serves the images, and a shadow
 * stands in for image decoding. A second test feeds half of a JPEG and expects the import to
 * refuse it.
 */
package me.quanebex.colorprism2.photo.core

import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.common.NoopLogger
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubImageDecoderShadow::class])
class LocalAssetImportTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var mediaStore: StubMediaStoreProvider

    @Before
    fun setUp() {
        mediaStore = Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() {
        scope.cancel()
        PhotoDatabase.create(context).close()
    }

    @Test
    fun importsTwoContentUrisIntoReadyPrivateCopiesAndRows() = runBlocking {
        // Two of the stub's seeded images.
        val uris = listOf(1L, 2L).map { "content://media/external/images/media/$it" }
        val selection = createAndroidPhotoLibrary(context, NoopLogger, scope).createSelection()

        // add returns once both imports have settled, since the state is read right after it.
        selection.add(uris)

        val assets = selection.state.value.localAssets
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), assets.map { it.displayName })
        assertEquals(listOf(LocalAssetImportState.READY, LocalAssetImportState.READY), assets.map { it.importState })
        // The source bytes come through the same resolver, so hashes and copies are compared with
        // what the stub served.
        val sources = uris.map { uri -> context.contentResolver.openInputStream(android.net.Uri.parse(uri))!!.use { it.readBytes() } }
        assertEquals(sources.map(::sha256), assets.map { it.sha256 })
        assets.zip(sources).forEach { (asset, bytes) ->
            assertArrayEquals(bytes, selection.openReadyCopy(asset.id)!!.open().use { it.readBytes() })
        }
        // One ready file per imported asset.
        assertEquals(2, File(context.filesDir, "local-assets/ready").listFiles()!!.size)

        val rows = PhotoDatabase.create(context).openHelper.readableDatabase.query(
            "SELECT local_asset_id, import_state, storage_key, sha256, source_uri FROM local_asset_imports WHERE selection_key = ? ORDER BY selection_order",
            arrayOf<Any?>(selection.id.value),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(List(5) { cursor.getString(it) }) }
        }
        // The stored key is relative, ready/<id>.asset, matching the files under
        // local-assets/ready.
        assertEquals(
            assets.map { listOf(it.id.value, "READY", "ready/${it.id.value}.asset", it.sha256) },
            rows.map { it.take(4) },
        )
        assertEquals(uris, rows.map { it[4] })
    }

    @Test
    fun refusesABrokenImage() = runBlocking {
        val jpeg = StubMediaStoreProvider.solidJpeg(0x808080, 32, 32)
        // Half of a valid JPEG, cut short so the file is incomplete.
        val broken = mediaStore.addImage("broken.jpg", "image/jpeg", jpeg.copyOf(jpeg.size / 2))
        val selection = createAndroidPhotoLibrary(context, NoopLogger, scope).createSelection()

        selection.add(listOf(broken.toString()))

        val asset = selection.state.value.localAssets.single()
        assertEquals(LocalAssetImportState.INVALID_IMAGE, asset.importState)
        // A refused image has no ready copy to open.
        assertNull(selection.openReadyCopy(asset.id))
    }

    /**
     * Lowercase hex with two characters per byte, so 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
