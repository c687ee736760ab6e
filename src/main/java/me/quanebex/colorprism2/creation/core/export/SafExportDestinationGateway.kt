/*
 * Exports to a document the user picked through the Storage Access Framework. This gateway never
 * finds or creates a target itself: findOwnedTarget reports Missing and createPending throws. A
 * URI becomes usable only through adoptUserSelected, which takes a persistable read-write grant.
 * The access checks, writes and publish that follow all depend on that grant still being held.
 */
package me.quanebex.colorprism2.creation.core.export

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import java.io.InputStream
import me.quanebex.colorprism2.creation.api.ExportDestinationKind

internal class SafExportDestinationGateway(
    private val contentResolver: ContentResolver,
) : ExportDestinationGateway {
    override val kind: ExportDestinationKind = ExportDestinationKind.USER_SELECTED_DOCUMENT

    override suspend fun findOwnedTarget(operation: ExportOperationRecord): ExportTargetSearch = ExportTargetSearch.Missing

    override suspend fun createPending(operation: ExportOperationRecord): String {
        throw UnsupportedOperationException("SAF export requires a user-selected document")
    }

    /**
     * Returns false if the string gives no content URI, or if the system rejects the grant with a
     * SecurityException. Success also needs the write grant to appear in the persisted permission
     * list.
     */
    override suspend fun adoptUserSelected(uri: String): Boolean {
        val target = uri.asContentUriOrNull() ?: return false
        return try {
            contentResolver.takePersistableUriPermission(
                target,
                PERSISTABLE_WRITE_FLAGS,
            )
            hasPersistedWritePermission(target)
        } catch (e: SecurityException) {
            false
        }
    }

    override suspend fun canAccess(uri: String): Boolean {
        val target = uri.asContentUriOrNull() ?: return false
        return hasPersistedWritePermission(target) && contentResolver.canRead(target)
    }

    override suspend fun inspect(uri: String): ExportTargetInspection {
        val target = uri.asContentUriOrNull() ?: return ExportTargetInspection.Missing
        return contentResolver.inspect(target, ExportPublication.PUBLISHED)
    }

    /**
     * Writes the source, then inspects the target again as PENDING. If the target is missing or
     * unavailable after the write, error throws IllegalStateException.
     */
    override suspend fun overwrite(operation: ExportOperationRecord, uri: String, source: InputStream): ExportTargetSnapshot {
        val target = uri.asContentUriOrNull() ?: throw IllegalArgumentException("A content URI is required")
        contentResolver.overwrite(target, source)
        return when (val inspection = contentResolver.inspect(target, ExportPublication.PENDING)) {
            is ExportTargetInspection.Present -> inspection.snapshot
            ExportTargetInspection.Missing -> error("SAF export target disappeared after writing")
            ExportTargetInspection.Unavailable -> error("SAF export target is temporarily unavailable after writing")
        }
    }

    /**
     * A user-picked document needs no separate publish step, so publishing succeeds only when the
     * persisted write grant and read access still hold.
     */
    override suspend fun publish(uri: String): Boolean = canAccess(uri)

    private fun hasPersistedWritePermission(target: Uri): Boolean = contentResolver.persistedUriPermissions.any {
        it.uri == target && it.isWritePermission
    }

    private companion object {
        /**
         * Read is requested along with write because canAccess also requires the document to be
         * readable.
         */
        const val PERSISTABLE_WRITE_FLAGS =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    }
}
