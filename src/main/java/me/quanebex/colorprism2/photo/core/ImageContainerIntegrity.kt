/*
 * Checks raw image bytes for PNG, JPEG or WebP by their leading bytes, and decides whether the
 * file is structurally whole. isComplete picks a format by its signature and walks that format's
 * chunks or segments. Each walk fails on a length that runs past the end, and PNG and WebP also
 * fail on trailing bytes. All reads go through bounds-checked helpers that decode unsigned values
 * as Int or Long.
 */
package me.quanebex.colorprism2.photo.core

import java.util.zip.CRC32

internal object ImageContainerIntegrity {
    private val pngSignature = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0d, 0x0a, 0x1a, 0x0a,
    )
    private val frameMarkers = setOf(
        0xc0, 0xc1, 0xc2, 0xc3, 0xc5, 0xc6, 0xc7,
        0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf,
    )

    /**
     * This only matches a signature, so a truncated file still passes here but can fail
     * isComplete.
     */
    fun isKnownContainer(bytes: ByteArray): Boolean = when {
        bytes.startsWith(pngSignature) -> true
        bytes.size >= 2 && bytes.u8(0) == 0xff && bytes.u8(1) == 0xd8 -> true
        bytes.size >= 12 && bytes.ascii(0, "RIFF") && bytes.ascii(8, "WEBP") -> true
        else -> false
    }

    fun isComplete(bytes: ByteArray): Boolean = when {
        bytes.startsWith(pngSignature) -> png(bytes)
        bytes.size >= 2 && bytes.u8(0) == 0xff && bytes.u8(1) == 0xd8 -> jpeg(bytes)
        bytes.size >= 12 && bytes.ascii(0, "RIFF") && bytes.ascii(8, "WEBP") -> webp(bytes)
        else -> false
    }

    // Walks the chunks (length, type, data, CRC); requires a leading IHDR, non-empty IDAT and a final IEND.
    private fun png(bytes: ByteArray): Boolean {
        var offset = pngSignature.size; var sawHeader = false; var sawData = false; var length = 0
        // Twelve bytes are needed for a chunk's length, type and CRC even when its data is empty.
        while (offset <= bytes.size - 12) {
            val chunkLength = bytes.be32(offset)
            // Compared as Long so a huge declared length cannot overflow; this guarantees data
            // plus CRC fit in the array.
            if (chunkLength > bytes.size.toLong() - offset - 12) return false
            length = chunkLength.toInt()
            val type = offset + 4
            // The CRC covers the 4 type bytes plus the data, not the length field.
            val crc = CRC32().apply { update(bytes, type, length + 4) }
            if (crc.value != bytes.be32(offset + 8 + length)) return false
            // The first chunk must be a 13-byte IHDR; a second IHDR fails in the branch below.
            if (!sawHeader && (!bytes.ascii(type, "IHDR") || length != 13)) return false
            when {
                bytes.ascii(type, "IHDR") -> {
                    if (sawHeader || bytes.be32(offset + 8) == 0L || bytes.be32(offset + 12) == 0L) return false
                    sawHeader = true
                }
                bytes.ascii(type, "IDAT") -> if (length > 0) sawData = true
                // IEND must be empty and end exactly at the array end, so appended bytes make the
                // file incomplete.
                bytes.ascii(type, "IEND") -> return length == 0 && sawHeader && sawData && offset + 12 + length == bytes.size
            }
            // For example, a 13-byte IHDR at offset 8 moves the offset to 8 + 12 + 13 = 33.
            offset += 12 + length
        }
        return false
    }

    // Walks the marker segments; after SOS, entropy-coded data is skipped until a real marker follows.
    private fun jpeg(bytes: ByteArray): Boolean {
        var offset = 2; var inCompressedData = false; var hasFrameHeader = false; var hasScan = false
        while (offset < bytes.size) {
            // Inside scan data, bytes are skipped until a 0xff; outside it, a marker must follow
            // directly.
            if (inCompressedData) while (offset < bytes.size && bytes.u8(offset) != 0xff) offset++
            else if (bytes.u8(offset) != 0xff) return false
            if (offset >= bytes.size) return false
            // Repeated 0xff fill bytes before a marker code are skipped.
            while (offset < bytes.size && bytes.u8(offset) == 0xff) offset++
            if (offset >= bytes.size) return false
            val marker = bytes.u8(offset++)
            // Stuffed zero bytes and restart markers belong to the compressed data.
            if (inCompressedData && (marker == 0 || marker in 0xd0..0xd7)) continue
            // Any marker after a scan other than stuffing or restart ends the compressed data, and
            // only another 0xda re-enters it.
            inCompressedData = marker == 0xda
            if (marker == 0xd9) return hasFrameHeader && hasScan
            if (marker == 0xd8 || marker == 0) return false
            // This marker has no length field and is skipped.
            if (marker == 0x01) continue
            if (marker in 0xd0..0xd7) return false
            if (offset > bytes.size - 2) return false
            // The big-endian length counts its own two bytes, so adding it to offset lands on the
            // next marker.
            val length = bytes.u8(offset) * 256 + bytes.u8(offset + 1)
            if (length < 2 || length > bytes.size - offset) return false
            if (marker in frameMarkers) {
                // Frame height and width must both be non-zero.
                if (length < 8 || bytes.u8(offset + 3) * 256 + bytes.u8(offset + 4) == 0 ||
                    bytes.u8(offset + 5) * 256 + bytes.u8(offset + 6) == 0
                ) return false
                hasFrameHeader = true
            }
            if (marker == 0xda) {
                // A scan is accepted only after a frame header and with room for its minimal
                // header.
                if (!hasFrameHeader || length < 6) return false
                hasScan = true
            }
            offset += length
        }
        return false
    }

    // RIFF size must match the file; chunks are padded to an even length and one must carry image data.
    private fun webp(bytes: ByteArray): Boolean {
        // The RIFF size counts bytes after the first 8, so a 100-byte file must declare 92.
        if (bytes.le32(4) + 8 != bytes.size.toLong()) return false
        var offset = 12; var drawable = false
        while (offset <= bytes.size - 8) {
            // Odd chunk lengths get one pad byte; a 5-byte chunk advances 8 + 6 = 14 bytes.
            val length = bytes.le32(offset + 4); val padded = length + length % 2
            if (padded > bytes.size.toLong() - offset - 8) return false
            if (length > 0 && (bytes.ascii(offset, "VP8 ") || bytes.ascii(offset, "VP8L") || bytes.ascii(offset, "ANMF"))) drawable = true
            offset += 8 + padded.toInt()
        }
        // The walk must land exactly on the end; fewer than 8 leftover bytes leave offset short
        // and fail.
        return drawable && offset == bytes.size
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean = size >= prefix.size &&
        indices.all { index -> index !in prefix.indices || this[index] == prefix[index] }

    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xff
    /**
     * Returned as Long so a value above 2^31 stays positive and can be compared with a CRC32
     * value.
     */
    private fun ByteArray.be32(offset: Int): Long =
        (u8(offset).toLong() shl 24) or (u8(offset + 1).toLong() shl 16) or
            (u8(offset + 2).toLong() shl 8) or u8(offset + 3).toLong()
    private fun ByteArray.le32(offset: Int): Long =
        u8(offset).toLong() or (u8(offset + 1).toLong() shl 8) or
            (u8(offset + 2).toLong() shl 16) or (u8(offset + 3).toLong() shl 24)
    /**
     * It returns false instead of throwing when the text would extend past the array.
     */
    private fun ByteArray.ascii(offset: Int, value: String): Boolean =
        offset >= 0 && value.length + offset <= size && value.indices.all { index -> u8(offset + index) == value[index].code }
}
