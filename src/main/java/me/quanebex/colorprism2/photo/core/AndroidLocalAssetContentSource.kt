/*
 * Opens a local asset's content URI on the IO dispatcher and turns each outcome into an open
 * result. Any scheme other than content, a null stream, a security error or a missing file is
 * reported as access revoked. Other IO errors are reported as temporarily unavailable.
 */
package me.quanebex.colorprism2.photo.core

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidLocalAssetContentSource(
    private val contentResolver: ContentResolver,
) : LocalAssetContentSource {
    override suspend fun open(sourceUri: String): LocalAssetSourceOpenResult = withContext(Dispatchers.IO) {
        val uri = Uri.parse(sourceUri)
        if (uri.scheme != "content") {
            return@withContext LocalAssetSourceOpenResult.AccessRevoked
        }
        try {
            contentResolver.openInputStream(uri)?.let(LocalAssetSourceOpenResult::Opened)
                ?: LocalAssetSourceOpenResult.AccessRevoked
        } catch (_: SecurityException) {
            LocalAssetSourceOpenResult.AccessRevoked
        } catch (_: FileNotFoundException) {
            LocalAssetSourceOpenResult.AccessRevoked
        } catch (_: IOException) {
            LocalAssetSourceOpenResult.TemporarilyUnavailable
        }
    }
}
