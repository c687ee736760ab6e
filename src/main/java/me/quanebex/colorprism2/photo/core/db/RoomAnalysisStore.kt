/*
 * Adapts the record DAO to AnalysisStore, turning entities into key and payload pairs and running
 * every call through storageAccess so SQLite errors reach callers as
 * PhotoAnalysisStorageException.
 */
package me.quanebex.colorprism2.photo.core.db

import android.database.sqlite.SQLiteException
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStorageException
import me.quanebex.colorprism2.photo.core.analysis.AnalysisMutation
import me.quanebex.colorprism2.photo.core.analysis.AnalysisStore

class RoomAnalysisStore(private val dao: AnalysisRecordDao) : AnalysisStore {
    /**
     * Yields null when no record matches.
     */
    override suspend fun read(kind: String, key: String): ByteArray? = storageAccess { dao.read(kind, key)?.payload }

    override suspend fun list(kind: String): List<Pair<String, ByteArray>> = storageAccess {
        dao.list(kind).map { it.recordKey to it.payload }
    }

    override suspend fun write(kind: String, key: String, value: ByteArray) {
        storageAccess { dao.write(AnalysisRecordEntity(kind, key, value)) }
    }

    override suspend fun apply(mutations: List<AnalysisMutation>) {
        storageAccess { dao.apply(mutations) }
    }

    /**
     * Only SQLiteException is wrapped, with the original passed to the new exception; other
     * exceptions, including coroutine cancellation, propagate unchanged.
     */
    private suspend fun <T> storageAccess(action: suspend () -> T): T = try {
        action()
    } catch (exception: SQLiteException) {
        throw PhotoAnalysisStorageException(exception)
    }
}
