/*
 * Imports two Motion Photo JPEGs through a selection and checks how the library splits them. Both
 * carry XMP that names a trailing video item. The one whose item gives a Length has that many
 * bytes appended; it ends up DYNAMIC_READY with its video readable. The one without a Length is
 * held for review until the selection accepts a static fallback.
 */
package me.quanebex.colorprism2.photo.core

import android.provider.MediaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.common.NoopLogger
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.MotionPhotoState
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubImageDecoderShadow::class])
class MotionPhotoSplitTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        PhotoDatabase.create(context).close()
    }

    @Test
    fun splitsTheEmbeddedVideoAndAsksBeforeAStaticFallback() = runBlocking {
        val mediaStore = Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // A short MP4-style ftyp header followed by 2048 filler bytes, so the split video can be
        // compared byte for byte.
        val video = "\u0000\u0000\u0000\u0018ftypmp42".toByteArray() + ByteArray(2048) { (it % 251).toByte() }
        // Item:Length equals the appended video's size, which lets the importer cut the video from
        // the end of the file.
        val motion = mediaStore.addImage("MVIMG_1.jpg", "image/jpeg", motionJpeg("""Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="${video.size}"""") + video)
        // No Length and no appended bytes, so no video can be located.
        val lengthless = mediaStore.addImage("MVIMG_2.jpg", "image/jpeg", motionJpeg("""Item:Mime="video/mp4" Item:Semantic="MotionPhoto""""))
        val selection = createAndroidPhotoLibrary(context, NoopLogger, scope).createSelection()

        selection.add(listOf(motion.toString(), lengthless.toString()))

        // Assets keep the order they were added in.
        val (dynamic, fallback) = selection.state.value.localAssets
        assertEquals(LocalAssetImportState.READY, dynamic.importState)
        assertEquals(MotionPhotoState.DYNAMIC_READY, dynamic.motionPhotoState)
        assertArrayEquals(video, selection.openMotionPhotoVideo(dynamic.id)!!.use { it.readBytes() })
        assertEquals(MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED, fallback.motionPhotoState)
        // An asset awaiting review offers no video.
        assertNull(selection.openMotionPhotoVideo(fallback.id))

        selection.acceptMotionPhotoStaticFallback(fallback.id)

        // State is read again after the accept, at the second asset's index.
        assertEquals(MotionPhotoState.STATIC_FALLBACK_ACCEPTED, selection.state.value.localAssets[1].motionPhotoState)
    }

    /** A still JPEG whose XMP (an APP1 segment after JFIF's APP0) marks it a Motion Photo. */
    private fun motionJpeg(videoItem: String): ByteArray {
        val jpeg = StubMediaStoreProvider.solidJpeg(0x2080C0, 40, 30)
        val xmp = "http://ns.adobe.com/xap/1.0/\u0000" +
            """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF><rdf:Description GCamera:MotionPhoto="1" """ +
            """GCamera:MotionPhotoPresentationTimestampUs="500000"><Container:Directory><rdf:Seq>""" +
            """<rdf:li><Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary"/></rdf:li>""" +
            """<rdf:li><Container:Item $videoItem/></rdf:li></rdf:Seq></Container:Directory>""" +
            """</rdf:Description></rdf:RDF></x:xmpmeta>"""
        val payload = xmp.toByteArray()
        // APP1 marker FF E1, then a big-endian length that counts its own two bytes but not the
        // marker; a 1000-byte payload gives 1002, written as 03 EA.
        val segment = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte()) + payload
        // Bytes 4 and 5 hold the APP0 length, which counts itself, so APP0 ends at 4 plus that
        // length; a length of 16 puts the new segment at byte 20. This assumes APP0 follows the
        // SOI marker directly.
        val afterApp0 = 4 + ((jpeg[4].toInt() and 0xFF) shl 8 or (jpeg[5].toInt() and 0xFF))
        return jpeg.copyOfRange(0, afterApp0) + segment + jpeg.copyOfRange(afterApp0, jpeg.size)
    }
}
