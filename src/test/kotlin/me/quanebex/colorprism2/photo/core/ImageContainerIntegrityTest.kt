/*
 * Checks that the integrity helper accepts whole JPEG and PNG files and rejects truncated, padded
 * or corrupted ones, counting a case as passing only when both the container check and the
 * completeness check hold.
 */
package me.quanebex.colorprism2.photo.core

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Test

class ImageContainerIntegrityTest {
    private val jpeg = StubMediaStoreProvider.solidJpeg(0x40A040, 24, 16)
    /**
     * An all-black 24x16 PNG written by ImageIO.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun completeContainersPassAndDamagedOnesFail() {
        val cases = mapOf(
            "jpeg" to jpeg,
            "jpeg without its end marker" to jpeg.copyOf(jpeg.size - 2),
            "jpeg cut inside the scan" to jpeg.copyOf(jpeg.size * 3 / 4),
            "png" to png,
            "png with bytes after IEND" to png + byteArrayOf(0),
            "png with a bad chunk CRC" to png.copyOf().also { it[29] = (it[29] + 1).toByte() },
            "webp whose RIFF size is wrong" to "RIFF\u0010\u0000\u0000\u0000WEBPVP8L\u0000\u0000\u0000\u0000".toByteArray(),
        )
        assertEquals(
            mapOf(
                "jpeg" to true,
                "jpeg without its end marker" to false,
                "jpeg cut inside the scan" to false,
                "png" to true,
                "png with bytes after IEND" to false,
                "png with a bad chunk CRC" to false,
                "webp whose RIFF size is wrong" to false,
            ),
            cases.mapValues { (_, bytes) -> ImageContainerIntegrity.isKnownContainer(bytes) && ImageContainerIntegrity.isComplete(bytes) },
        )
    }
}
