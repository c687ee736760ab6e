/*
 * Reads a file like a FileInputStream and deletes that file when the stream is closed. Close does
 * its work once, and later calls return at once.
 */
package me.quanebex.colorprism2.creation.core.export

import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal class DeleteOnCloseFileInputStream(
    private val file: File,
) : FileInputStream(file) {
    private var isClosed = false

    override fun close() {
        if (isClosed) {
            return
        }
        isClosed = true
        val closeException = try {
            super.close()
            null
        } catch (e: IOException) {
            e
        }
        // The file is deleted even when closing failed, and a file already gone is not an error.
        val deleteException = if (file.exists() && !file.delete()) {
            IOException("Unable to delete temporary export file")
        } else {
            null
        }
        if (closeException == null && deleteException == null) {
            return
        }
        // When both steps fail, the close error is thrown with the delete error added to it as
        // suppressed.
        val failure = closeException ?: deleteException!!
        if (closeException != null && deleteException != null) {
            failure.addSuppressed(deleteException)
        }
        throw failure
    }
}
