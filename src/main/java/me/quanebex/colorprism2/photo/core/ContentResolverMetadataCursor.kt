/*
 * Wraps an Android cursor so callers can read the display name from the first row and then close
 * the cursor.
 */
package me.quanebex.colorprism2.photo.core

import android.database.Cursor
import android.provider.OpenableColumns

internal class ContentResolverMetadataCursor(
    private val cursor: Cursor,
) : AndroidMetadataCursor {
    override fun readDisplayName(): String? {
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // Returns null when the projection lacks the display-name column or the cursor has no
        // rows; otherwise it reads the first row only.
        return if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
    }

    override fun close() {
        cursor.close()
    }
}
