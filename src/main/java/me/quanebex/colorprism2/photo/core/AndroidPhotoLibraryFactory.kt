/*
 * Builds the MediaStore-backed PhotoLibrary. One content resolver, metadata resolver, database and
 * DAO are shared by all selections. Each selection id gets its own ledger, keyed by that id and
 * shared between the selection and its importer, which stores copies under the app's files
 * directory. A refresh is launched on the given scope right after construction, and this function
 * returns without waiting for it.
 */
package me.quanebex.colorprism2.photo.core

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.photo.core.db.RoomLocalAssetLedger

fun createAndroidPhotoLibrary(
    context: Context,
    logger: Logger,
    scope: CoroutineScope
): PhotoLibrary {
    val contentResolver = context.contentResolver
    val metadataResolver = AndroidMediaMetadataResolver(contentResolver)
    // Created once per call; every selection's ledger reuses its localAssetDao.
    val photoDatabase = PhotoDatabase.create(context)
    val localAssetDao = photoDatabase.localAssetDao()

    // Each selectionFactory call builds a fresh ledger, importer and selection for the given id.
    // Only the resolvers, DAO, logger and scope are shared.
    return MediaStorePhotoLibrary(
        source = AndroidMediaStorePhotoSource(contentResolver),
        logger = logger,

        selectionFactory = { selectionId ->
            // One ledger shared by the importer and the selection
            val ledger = RoomLocalAssetLedger(
                dao = localAssetDao,
                selectionKey = selectionId.value,
            )
            PersistentPhotoSelection(
                metadataResolver = metadataResolver,
                importer = LocalAssetImporter(
                    contentSource = AndroidLocalAssetContentSource(contentResolver),
                    privateStore = FileLocalAssetPrivateStore(context.filesDir),
                    ledger = ledger,
                    idGenerator = object : LocalAssetIdGenerator {
                        // Ids are "asset-" followed by a random UUID string, so each call yields a
                        // new value rather than one derived from the content.
                        override fun next(): LocalAssetId {
                            return LocalAssetId("asset-${UUID.randomUUID()}")
                        }
                    },
                    copyValidator = AndroidLocalAssetCopyValidator(),
                ),
                ledger = ledger,
                logger = logger,
                scope = scope,
                id = selectionId,
            )
        }
    ).also { photoLibrary ->
        scope.launch { photoLibrary.refresh() }
    }
}
