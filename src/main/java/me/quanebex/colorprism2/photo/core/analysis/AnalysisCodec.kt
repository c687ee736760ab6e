/*
 * Turns analysis snapshots, selection states, stored clusters and photo-version records into byte
 * arrays with DataOutputStream and reads them back. Each payload starts with a version int that
 * decoding requires to match. Fields are then written and read in strictly the same order by
 * paired helpers, so any change to a writer must be mirrored in its reader. Nullable strings carry
 * a presence flag, and lists carry a count that the reader caps. Selections reuse the snapshot
 * layout, and clusters reuse the float-list layout.
 */
package me.quanebex.colorprism2.photo.core.analysis

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.tagging.AnalysisClusterMember
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AnalyzedSubject
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

object AnalysisCodec {
    private const val Version = 1
    private const val MaxItems = 100_000

    /**
     * The version int goes first so decode can reject another format before reading fields. The
     * stream is closed by use before toByteArray, so everything written is in the buffer.
     */
    private fun encode(write: DataOutputStream.() -> Unit): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeInt(Version)
            stream.write()
        }
        return output.toByteArray()
    }

    private fun <T> decode(bytes: ByteArray, read: DataInputStream.() -> T): T =
        DataInputStream(ByteArrayInputStream(bytes)).use {
            // A mismatched version throws IllegalArgumentException instead of misreading the
            // fields that follow.
            require(it.readInt() == Version)
            read(it)
        }

    /**
     * A null value writes only a false flag, which takes one byte. A non-null value writes true
     * and then the UTF string. writeUTF throws if the encoded string exceeds 65535 bytes.
     */
    private fun DataOutputStream.optional(value: String?) {
        writeBoolean(value != null)
        value?.let(::writeUTF)
    }

    private fun DataInputStream.optional(): String? =
        if (readBoolean()) readUTF() else null

    private fun DataOutputStream.strings(values: List<String>) {
        writeInt(values.size)
        values.forEach(::writeUTF)
    }

    // Rejects negative or oversized counts from corrupt data.
    private fun DataInputStream.count(): Int =
        readInt().also { require(it in 0..MaxItems) }

    /**
     * The count is read and checked before any element, so a corrupt count fails before
     * allocation.
     */
    private fun DataInputStream.strings(): List<String> =
        List(count()) { readUTF() }

    private fun DataOutputStream.floats(values: List<Float>) {
        writeInt(values.size)
        values.forEach(::writeFloat)
    }

    private fun DataInputStream.floats(): List<Float> =
        List(count()) { readFloat() }

    /**
     * The field order here is the format and must match readSnapshot exactly. Status is stored by
     * enum name, so renaming a constant makes older data unreadable.
     */
    private fun DataOutputStream.writeSnapshot(snapshot: AssetAnalysisSnapshot) {
        writeUTF(snapshot.localAssetId.value)
        optional(snapshot.sourceSha256)
        writeUTF(snapshot.modelVersion)
        writeUTF(snapshot.status.name)
        writeInt(snapshot.width)
        writeInt(snapshot.height)
        optional(snapshot.failureCode)
        strings(snapshot.tags)
        // The subject count is written raw, but readSnapshot reads it through count(), so more
        // than 100000 subjects encode but fail to decode.
        writeInt(snapshot.subjects.size)
        snapshot.subjects.forEach { subject ->
            writeUTF(subject.localSubjectId)
            optional(subject.clusterId)
            writeUTF(subject.category)
            optional(subject.species)
            writeFloat(subject.confidence)
            floats(subject.bbox)
        }
    }

    /**
     * Kotlin evaluates named arguments in their textual order, so the argument order below must
     * follow the write order in writeSnapshot. PhotoAnalysisStatus.valueOf throws for an unknown
     * name.
     */
    private fun DataInputStream.readSnapshot(): AssetAnalysisSnapshot =
        AssetAnalysisSnapshot(
            localAssetId = LocalAssetId(readUTF()),
            sourceSha256 = optional(),
            modelVersion = readUTF(),
            status = PhotoAnalysisStatus.valueOf(readUTF()),
            width = readInt(),
            height = readInt(),
            failureCode = optional(),
            tags = strings(),
            subjects = List(count()) {
                AnalyzedSubject(
                    localSubjectId = readUTF(),
                    clusterId = optional(),
                    category = readUTF(),
                    species = optional(),
                    confidence = readFloat(),
                    bbox = floats(),
                )
            },
        )

    fun snapshot(value: AssetAnalysisSnapshot): ByteArray =
        encode { writeSnapshot(value) }

    fun snapshot(bytes: ByteArray): AssetAnalysisSnapshot =
        decode(bytes) { readSnapshot() }

    /**
     * A selection is written as its id, fingerprint and paused flag, then a count followed by each
     * asset in snapshot layout.
     */
    fun selection(value: SelectionAnalysisState): ByteArray =
        encode {
            writeUTF(value.selectionId.value)
            writeUTF(value.fingerprint)
            writeBoolean(value.paused)
            writeInt(value.assets.size)
            value.assets.forEach { writeSnapshot(it) }
        }

    fun selection(bytes: ByteArray): SelectionAnalysisState =
        decode(bytes) {
            SelectionAnalysisState(
                selectionId = PhotoSelectionId(readUTF()),
                fingerprint = readUTF(),
                paused = readBoolean(),
                assets = List(count()) { readSnapshot() },
            )
        }

    fun cluster(value: StoredCluster): ByteArray =
        encode {
            val cluster = value.public
            writeUTF(cluster.clusterId)
            writeUTF(cluster.category)
            optional(cluster.species)
            optional(cluster.displayName)
            writeUTF(cluster.modelVersion)
            writeInt(cluster.members.size)
            cluster.members.forEach { member ->
                writeUTF(member.sourceSha256)
                writeUTF(member.localSubjectId)
                // A member without an entry in vectors writes a false flag and no floats.
                val vector = value.vectors[member]
                writeBoolean(vector != null)
                vector?.let { floats(it) }
            }
        }

    fun cluster(bytes: ByteArray): StoredCluster =
        decode(bytes) {
            val id = readUTF()
            val category = readUTF()
            val species = optional()
            val displayName = optional()
            val modelVersion = readUTF()
            val vectors = mutableMapOf<AnalysisClusterMember, List<Float>>()
            // Members keep their written order. Only members that were flagged get a vectors
            // entry, so the decoded map can be smaller than the member list.
            val members = List(count()) {
                // Arguments are read left to right, so the first string is the one written from
                // sourceSha256 and the second is the one from localSubjectId.
                val member = AnalysisClusterMember(readUTF(), readUTF())
                if (readBoolean()) vectors[member] = floats()
                member
            }
            StoredCluster(
                public = AnalysisLibraryCluster(
                    clusterId = id,
                    category = category,
                    species = species,
                    displayName = displayName,
                    modelVersion = modelVersion,
                    members = members,
                ),
                vectors = vectors,
            )
        }

    /**
     * The stamp is stored alongside the hash so photoSha can later tell whether the photo changed.
     */
    fun photoVersion(photo: Photo, sha: String): ByteArray =
        encode {
            writeUTF(photoStamp(photo))
            writeUTF(sha)
        }

    // Returns the stored hash only while the photo still matches the recorded stamp.
    fun photoSha(bytes: ByteArray, photo: Photo): String? =
        decode(bytes) {
            val stamp = readUTF()
            val sha256 = readUTF()
            // If, for example, sizeBytes went from 100 to 120 since encoding, the stamps differ
            // and null is returned.
            sha256.takeIf { stamp == photoStamp(photo) }
        }

    /**
     * The stamp joins five fields with '|', so a change in any one of them produces a different
     * stamp.
     */
    private fun photoStamp(photo: Photo): String =
        "${photo.contentUri}|${photo.sizeBytes}|${photo.width}|${photo.height}|${photo.capturedAt}"
}
