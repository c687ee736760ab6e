/*
 * Keeps automatic photo analysis switched off. Every scheduling entry point ends in
 * disableAutomaticAnalysis, which writes enabled = false to the store and cancels both unique work
 * names. Pause and resume set the paused flag first, and status reads state back through the same
 * store.
 */
package me.quanebex.colorprism2.tagging

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.WorkManager

object PhotoAnalysisMaintenanceScheduler {
    /**
     * Unique work names; cancelling by name drops whatever request is registered under each.
     */
    private const val PAGE_WORK = "photo-analysis-maintenance-page"
    private const val PERIODIC_WORK = "photo-analysis-maintenance-periodic"

    fun disableAutomaticAnalysis(context: Context) {
        // State is written before work is cancelled, so status reports enabled = false straight
        // away.
        store(context).update { it.copy(enabled = false) }
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(PERIODIC_WORK)
        workManager.cancelUniqueWork(PAGE_WORK)
    }

    // Automatic analysis stays off: this only clears the enabled flag and cancels pending work.
    fun enableAndSchedule(context: Context) {
        disableAutomaticAnalysis(context)
    }

    fun pause(context: Context) {
        // After pause, the stored state ends as paused = true and enabled = false.
        store(context).update { it.copy(paused = true) }
        disableAutomaticAnalysis(context)
    }

    fun resume(context: Context) {
        store(context).update { it.copy(paused = false) }
        disableAutomaticAnalysis(context)
    }

    fun status(context: Context): PhotoAnalysisMaintenanceState = store(context).read()

    internal fun scheduleNextBatch(context: Context) {
        disableAutomaticAnalysis(context)
    }

    /**
     * Each call constructs a new PreferenceMaintenanceStateStore instance.
     */
    internal fun store(context: Context): PhotoAnalysisMaintenanceStateStore {
        return PreferenceMaintenanceStateStore(context)
    }

    internal fun hasMediaPermission(context: Context): Boolean {
        fun isGranted(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        return when {
            // On API 34 and above, partial access to user-selected photos also counts as granted.
            Build.VERSION.SDK_INT >= 34 ->
                isGranted(Manifest.permission.READ_MEDIA_IMAGES) ||
                        isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            Build.VERSION.SDK_INT >= 33 -> isGranted(Manifest.permission.READ_MEDIA_IMAGES)
            else -> isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
}
