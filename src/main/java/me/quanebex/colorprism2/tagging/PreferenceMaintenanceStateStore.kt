/*
 * Persists the maintenance state (enabled, paused, cursor) in a private SharedPreferences file.
 * Reads and read-modify-write updates share one lock held in the companion object, so concurrent
 * updates through any instance cannot overwrite each other's changes.
 */
package me.quanebex.colorprism2.tagging

import android.content.Context
import java.io.IOException

internal class PreferenceMaintenanceStateStore(context: Context) : PhotoAnalysisMaintenanceStateStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        "photo_analysis_maintenance",
        Context.MODE_PRIVATE
    )

    override fun read(): PhotoAnalysisMaintenanceState = synchronized(lock) { readUnlocked() }

    override fun update(
        change: (PhotoAnalysisMaintenanceState) -> PhotoAnalysisMaintenanceState
    ) = synchronized(lock) {
        // The change function receives the state read under the same lock, so no other update
        // through this class can interleave between the read and the write.
        val state = change(readUnlocked())
        val committed = preferences.edit()
            .putBoolean("enabled", state.enabled)
            .putBoolean("paused", state.paused)
            .putInt("cursor", state.cursor.coerceAtLeast(0))
            .commit()
        // commit writes synchronously and returns false on failure, which surfaces as IOException
        // instead of silently dropping the change.
        if (!committed) throw IOException("analysis_maintenance_state_unavailable")
    }

    /**
     * Missing keys default to disabled, unpaused and cursor 0; a negative stored cursor such as -5
     * reads back as 0.
     */
    private fun readUnlocked(): PhotoAnalysisMaintenanceState =
        PhotoAnalysisMaintenanceState(
            enabled = preferences.getBoolean("enabled", false),
            paused = preferences.getBoolean("paused", false),
            cursor = preferences.getInt("cursor", 0).coerceAtLeast(0)
        )

    private companion object {
        val lock = Any()
    }
}
