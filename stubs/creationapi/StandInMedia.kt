// Part of the stand-in for the creation API server (see CreationApiStandIn.kt): the media it
// serves are small placeholders that it makes itself — a solid PNG or JPEG in a colour taken from
// the thing it shows, and a short MP4 (one video track, one sample a second, ISO-BMFF boxes written
// here) whose length follows the version's duration. Media URLs are signed with an HMAC and expire.
package me.quanebex.colorprism2.stubs.creationapi

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

internal object StandInMedia {
    /** A solid, never black colour for a seed: the same seed always gives the same colour. */
    fun colorOf(seed: String): Color {
        val hash = sha256(seed.encodeToByteArray())
        val hue = (hash[0].toInt() and 0xff) / 255f
        return Color.getHSBColor(hue, 0.55f, 0.85f)
    }

    fun solidImage(seed: String, width: Int, height: Int, format: String): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = colorOf(seed)
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        val out = ByteArrayOutputStream()
        check(ImageIO.write(image, format, out)) { "No ImageIO writer for $format" }
        return out.toByteArray()
    }

    fun png(seed: String, width: Int = 90, height: Int = 160): ByteArray = solidImage(seed, width, height, "png")

    fun jpeg(seed: String, width: Int = 90, height: Int = 160): ByteArray = solidImage(seed, width, height, "jpg")

    /** Width and height of an image the server was sent, or null when ImageIO can't read it. */
    fun imageSize(bytes: ByteArray): Pair<Int, Int>? =
        runCatching { ImageIO.read(bytes.inputStream())?.let { it.width to it.height } }.getOrNull()

    /**
     * A minimal MP4: ftyp, moov (mvhd, one video trak with an avc1 sample entry) and mdat. Each
     * sample stands for one second (the last one for the rest) and holds the seed's bytes, so two
     * versions made from different scenes differ.
     */
    fun mp4(seed: String, durationMs: Long, width: Int = 1080, height: Int = 1920): ByteArray {
        val timescale = 1000
        val sampleDurations = buildList {
            var left = durationMs.coerceAtLeast(1)
            while (left > 0) { add(minOf(left, 1000L)); left -= 1000 }
        }
        val payload = sha256(seed.encodeToByteArray())
        val samples = sampleDurations.mapIndexed { index, _ -> payload + byteArrayOf(index.toByte()) }
        val ftyp = box("ftyp") { ascii("isom"); int(512); ascii("isom"); ascii("iso2"); ascii("avc1"); ascii("mp41") }

        fun moov(mdatDataOffset: Int) = box("moov") {
            bytes(fullBox("mvhd", 0, 0) {
                int(0); int(0); int(timescale); int(durationMs.toInt())
                int(0x00010000); short(0x0100); short(0); int(0); int(0)
                matrix(); repeat(6) { int(0) }; int(2)
            })
            bytes(box("trak") {
                bytes(fullBox("tkhd", 0, 3) {
                    int(0); int(0); int(1); int(0); int(durationMs.toInt())
                    int(0); int(0); short(0); short(0); short(0); short(0)
                    matrix(); int(width shl 16); int(height shl 16)
                })
                bytes(box("mdia") {
                    bytes(fullBox("mdhd", 0, 0) {
                        int(0); int(0); int(timescale); int(durationMs.toInt()); short(0x55c4); short(0)
                    })
                    bytes(fullBox("hdlr", 0, 0) { int(0); ascii("vide"); int(0); int(0); int(0); ascii("VideoHandler"); byte(0) })
                    bytes(box("minf") {
                        bytes(fullBox("vmhd", 0, 1) { short(0); short(0); short(0); short(0) })
                        bytes(box("dinf") { bytes(fullBox("dref", 0, 0) { int(1); bytes(fullBox("url ", 0, 1) {}) }) })
                        bytes(box("stbl") {
                            bytes(fullBox("stsd", 0, 0) {
                                int(1)
                                bytes(box("avc1") {
                                    repeat(6) { byte(0) }; short(1)
                                    short(0); short(0); int(0); int(0); int(0)
                                    short(width); short(height); int(0x00480000); int(0x00480000); int(0); short(1)
                                    repeat(32) { byte(0) }; short(0x0018); short(-1)
                                    bytes(box("avcC") { byte(1); byte(66); byte(0); byte(10); byte(0xff); byte(0xe0); byte(0) })
                                })
                            })
                            bytes(fullBox("stts", 0, 0) {
                                int(sampleDurations.size); sampleDurations.forEach { int(1); int(it.toInt()) }
                            })
                            bytes(fullBox("stsc", 0, 0) { int(1); int(1); int(samples.size); int(1) })
                            bytes(fullBox("stsz", 0, 0) { int(0); int(samples.size); samples.forEach { int(it.size) } })
                            bytes(fullBox("stco", 0, 0) { int(1); int(mdatDataOffset) })
                        })
                    })
                })
            })
        }

        val moovSize = moov(0).size
        val mdatData = samples.fold(ByteArray(0)) { all, sample -> all + sample }
        val moovBox = moov(ftyp.size + moovSize + 8)
        val mdat = box("mdat") { bytes(mdatData) }
        return ftyp + moovBox + mdat
    }

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun sha256Hex(bytes: ByteArray): String = sha256(bytes).joinToString("") { "%02x".format(it) }

    fun hmacHex(secret: ByteArray, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return mac.doFinal(text.encodeToByteArray()).joinToString("") { "%02x".format(it) }
    }

    private class BoxWriter {
        val buffer = ByteArrayOutputStream()
        val out = DataOutputStream(buffer)
        fun int(value: Int) = out.writeInt(value)
        fun short(value: Int) = out.writeShort(value)
        fun byte(value: Int) = out.writeByte(value)
        fun ascii(value: String) = out.write(value.toByteArray(Charsets.US_ASCII))
        fun bytes(value: ByteArray) = out.write(value)
        fun matrix() = intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach(::int)
    }

    private fun box(type: String, body: BoxWriter.() -> Unit): ByteArray {
        val content = BoxWriter().apply(body).buffer.toByteArray()
        val header = BoxWriter().apply { int(content.size + 8); ascii(type) }.buffer.toByteArray()
        return header + content
    }

    private fun fullBox(type: String, version: Int, flags: Int, body: BoxWriter.() -> Unit): ByteArray =
        box(type) { int((version shl 24) or flags); body() }
}
