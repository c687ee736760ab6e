/*
 * Analyzes photos in resumable batches of at most MAX_BATCH, reading a cursor from the state store
 * and saving it after each photo so the next call resumes there. Disabled, paused or
 * missing-permission state is rechecked around every analysis and ends the batch early with that
 * reason.
 */
package me.quanebex.colorprism2.tagging

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import me.quanebex.colorprism2.photo.api.model.Photo

class PhotoAnalysisMaintenance(
    private val store: PhotoAnalysisMaintenanceStateStore,
    private val hasPermission: () -> Boolean,
    private val loadPage: suspend (offset: Int, limit: Int) -> List<Photo>,
    private val analyze: suspend (List<Photo>) -> Unit,
) {
    suspend fun runBatch(): MaintenanceBatchResult {
        blocked()?.let { return it }
        val start = store.read().cursor.coerceAtLeast(0)
        val page = loadPage(start, MAX_BATCH).take(MAX_BATCH)
        page.forEachIndexed { index, photo ->
            currentCoroutineContext().ensureActive()
            blocked()?.let { return it }
            analyze(listOf(photo))
            currentCoroutineContext().ensureActive()
            blocked()?.let { return it }
            // Rechecks state inside the update so a disable or pause seen there leaves the cursor
            // untouched; e.g. start 40, index 2 saves 43.
            store.update { state ->
                if (!state.enabled || state.paused) state else state.copy(cursor = start + index + 1)
            }
        }
        blocked()?.let { return it }
        // A page shorter than 20 ends the pass and resets the cursor to 0; a full page reports
        // hasMore even if nothing follows.
        val hasMore = page.size == MAX_BATCH
        if (!hasMore) {
            store.update { state -> if (!state.enabled || state.paused) state else state.copy(cursor = 0) }
        }
        return MaintenanceBatchResult.Completed(page.size, hasMore)
    }

    private fun blocked(): MaintenanceBatchResult? {
        val state = store.read()
        return when {
            !state.enabled -> MaintenanceBatchResult.Disabled
            state.paused -> MaintenanceBatchResult.Paused
            !hasPermission() -> MaintenanceBatchResult.PermissionRequired
            else -> null
        }
    }

    companion object {
        const val MAX_BATCH = 20
    }
}
