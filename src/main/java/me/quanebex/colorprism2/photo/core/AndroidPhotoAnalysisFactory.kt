/*
 * Builds two kinds of PhotoAnalysisRepository over a Room analysis store. One is backed by a
 * remote gateway. The other runs an on-device extractor and is given a SHA-256 digest of each
 * photo's bytes, read through the app's ContentResolver. When the supplied library is a
 * MediaStorePhotoLibrary, that repository publishes each snapshot to the library as tags and
 * serves the library's tag lookups from cached snapshots. Only SUCCEEDED snapshots produce tags.
 */
package me.quanebex.colorprism2.photo.core

import android.content.Context
import android.net.Uri
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.model.PhotoId
import me.quanebex.colorprism2.photo.api.model.Tag
import me.quanebex.colorprism2.photo.api.model.TagDimension
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.OnDevicePhotoExtractor
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisException
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisGateway
import me.quanebex.colorprism2.photo.core.analysis.DurablePhotoAnalysisRepository
import me.quanebex.colorprism2.photo.core.analysis.RemotePhotoAnalysisRepository
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.photo.core.db.RoomAnalysisStore

fun createAndroidRemotePhotoAnalysisRepository(
    context: Context,
    gateway: RemotePhotoAnalysisGateway
): PhotoAnalysisRepository = RemotePhotoAnalysisRepository(
    store = RoomAnalysisStore(PhotoDatabase.create(context).analysisRecordDao()),
    gateway = gateway
)

fun createAndroidPhotoAnalysisRepository(
    context: Context,
    extractor: OnDevicePhotoExtractor,
    photoLibrary: PhotoLibrary,
): PhotoAnalysisRepository {
    // The digest lambda keeps this resolver and uses it on every later call.
    val contentResolver = context.applicationContext.contentResolver
    // Any other PhotoLibrary implementation gives null here, so both publishing tags and
    // installing the tag lookup are skipped.
    val library = photoLibrary as? MediaStorePhotoLibrary
    // After construction, the library's analysisTagLookup is pointed at this repository's
    // cachedLibrarySnapshot; a null snapshot yields an empty tag list.
    return DurablePhotoAnalysisRepository(
        store = RoomAnalysisStore(PhotoDatabase.create(context).analysisRecordDao()),
        extractor = extractor,
        // SHA-256 of the image content, as a lowercase hex string
        photoDigest = { photo ->
            withContext(Dispatchers.IO) {
                val digest = MessageDigest.getInstance("SHA-256")
                // A null stream is turned into PhotoAnalysisException("image_unavailable") instead
                // of hashing nothing.
                val input = contentResolver.openInputStream(Uri.parse(photo.contentUri))
                    ?: throw PhotoAnalysisException("image_unavailable")
                input.use { boundedInput ->
                    val buffer = ByteArray(65536)
                    // Reads in 64 KiB chunks until read returns -1; a zero-length read adds
                    // nothing to the digest and the loop goes on.
                    while (true) {
                        val read = boundedInput.read(buffer)
                        if (read < 0) break
                        if (read > 0) digest.update(buffer, 0, read)
                    }
                }
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
                // 64-character string; for example, byte 0x0A gives "0a" and byte -1 gives "ff".
                digest.digest().joinToString("") { byte -> "%02x".format(byte) }
            }
        },
        publishPhoto = { photo, snapshot ->
            library?.applyAnalysisTags(photo = photo, tags = snapshot.toTags(photo.id))
        },
    ).also { repository ->
        library?.analysisTagLookup = { photo ->
            repository.cachedLibrarySnapshot(photo)?.toTags(photo.id).orEmpty()
        }
    }
}

/**
 * Snapshots in any status other than SUCCEEDED give no tags at all.
 */
private fun AssetAnalysisSnapshot.toTags(photoId: PhotoId): List<Tag> {
    if (status != PhotoAnalysisStatus.SUCCEEDED) return emptyList()
    // Subjects without a clusterId are dropped. Category "person" maps to FACE and every other
    // category to OBJECT. The cluster id becomes the value and the subject's confidence is carried
    // over.
    val faceAndObjectTags = subjects.mapNotNull { subject ->
        val clusterId = subject.clusterId ?: return@mapNotNull null
        Tag(
            photoId = photoId,
            dimension = if (subject.category == "person") TagDimension.FACE else TagDimension.OBJECT,
            value = clusterId,
            confidence = subject.confidence,
        )
    }
    // Scene labels also become OBJECT tags, built from only the photo id, dimension and label.
    val scenes = tags.map { label -> Tag(photoId, TagDimension.OBJECT, label) }
    // Subject tags come first, then label tags; duplicates between the two lists are kept.
    return faceAndObjectTags + scenes
}
