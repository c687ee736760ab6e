/*
 * Outcome of one maintenance batch: a reason it stopped, or Completed with the processed count and
 * whether more may remain.
 */
package me.quanebex.colorprism2.tagging

sealed interface MaintenanceBatchResult {
    data object Disabled : MaintenanceBatchResult
    data object Paused : MaintenanceBatchResult
    data object PermissionRequired : MaintenanceBatchResult

    data class Completed(
        val processed: Int,
        val hasMore: Boolean,
    ) : MaintenanceBatchResult
}
