/*
 * Persists one resumable critique checkpoint per creation version in SharedPreferences, with every
 * key scoped by the version id and SHA-256. save checks that the checkpoint and its quote belong
 * to this version, then writes the five fields in one commit; passing null clears instead. load
 * reads the raw strings and lets decodeVersionCritiqueCheckpoint decide between Missing, Corrupt
 * and Valid. clear removes the fields and the bare-prefix flag, and if that commit fails it writes
 * the earlier values back.
 */
package me.quanebex.colorprism2.feature.creations

import android.content.SharedPreferences
import me.quanebex.colorprism2.common.LogSink
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.creation.api.CreationVersion

internal class VersionCritiqueCheckpointStore(
    private val preferences: SharedPreferences,
    private val sourceVersion: CreationVersion,
    private val logger: Logger = LogSink.logger,
) {
    /**
     * With id value "v1" and hash "ab" the prefix is "v1:ab" and the stage key is "v1:ab:stage",
     * so a checkpoint is tied to both the id and the content hash.
     */
    private val prefix = "${sourceVersion.id.value}:${sourceVersion.sha256}"

    fun load(): VersionCritiqueCheckpointLoadResult {
        // Only the five field keys count here, so a store holding just the bare-prefix flag still
        // loads as Missing.
        if (CHECKPOINT_FIELDS.none { key(it) in preferences }) {
            return VersionCritiqueCheckpointLoadResult.Missing
        }
        // getString throws ClassCastException when a key holds a non-string value, and that
        // becomes Corrupt here.
        val record = runCatching {
            VersionCritiqueCheckpointRecord(
                stage = preferences.getString(key(STAGE), null),
                quoteId = preferences.getString(key(QUOTE_ID), null),
                quoteExpiresAt = preferences.getString(key(QUOTE_EXPIRES_AT), null),
                policyVersion = preferences.getString(key(POLICY_VERSION), null),
                clientOperationId = preferences.getString(key(CLIENT_OPERATION_ID), null),
            )
        }.getOrElse { return VersionCritiqueCheckpointLoadResult.Corrupt }
        return decodeVersionCritiqueCheckpoint(sourceVersion, record)
    }

    fun save(checkpoint: VersionCritiqueCheckpoint?): Boolean {
        if (checkpoint == null) return clear()
        // A checkpoint for another version, or one whose quote cannot be confirmed, is refused
        // without touching storage.
        if (
            checkpoint.sourceVersionId != sourceVersion.id ||
            checkpoint.sourceVersionSha256 != sourceVersion.sha256 ||
            checkpoint.quote.versionId != sourceVersion.id ||
            checkpoint.quote.versionSha256 != sourceVersion.sha256 ||
            !checkpoint.quote.canConfirm
        ) return false
        val editor = preferences.edit()
            .putString(key(STAGE), checkpoint.stage.name)
            .putString(key(QUOTE_ID), checkpoint.quote.id)
            .putString(key(QUOTE_EXPIRES_AT), checkpoint.quote.expiresAt)
            .putString(key(POLICY_VERSION), checkpoint.policyVersion)
            .putString(key(CLIENT_OPERATION_ID), checkpoint.clientOperationId.value)
        // The bare prefix doubles as the boolean flag read by legacyStarted; saves in other stages
        // leave its current value in place.
        if (checkpoint.stage == VersionCritiqueCheckpointStage.STARTED) {
            editor.putBoolean(prefix, true)
        }
        // commit writes synchronously and returns whether it succeeded, so a failed write reaches
        // the caller as false.
        return try {
            editor.commit()
        } catch (exception: Exception) {
            logger.error(
                "VersionCritiqueCheckpoint",
                "Failed to persist critique checkpoint",
                exception,
            )
            false
        }
    }

    fun clear(): Boolean {
        val keysToRemove = CHECKPOINT_FIELDS.map(::key) + prefix
        // Copies only this checkpoint's keys, copying string sets so the snapshot holds its own
        // collection; if reading fails, nothing is removed.
        val snapshot = try {
            preferences.all
                .filterKeys { it in keysToRemove }
                .mapValues { (_, value) ->
                    (value as? Set<*>)?.toSet() ?: value
                }
        } catch (throwable: Throwable) {
            logger.error(
                "VersionCritiqueCheckpoint",
                "Failed to snapshot critique checkpoint before clear",
                throwable,
            )
            return false
        }
        val editor = preferences.edit()
        keysToRemove.forEach(editor::remove)
        val committed = try {
            editor.commit()
        } catch (exception: Exception) {
            logger.error(
                "VersionCritiqueCheckpoint",
                "Failed to clear critique checkpoint",
                exception,
            )
            false
        }
        if (committed) return true

        // The removal was not committed: write the snapshot back.
        val rollback = preferences.edit()
        // Removing first and then putting the snapshot restores the prior state: keys that had no
        // value stay absent, and the rest get their old typed values back.
        keysToRemove.forEach(rollback::remove)
        snapshot.forEach { (key, value) ->
            rollback.putCheckpointValue(key, value)
        }
        val rollbackCommitted = try {
            rollback.commit()
        } catch (exception: Exception) {
            logger.error(
                "VersionCritiqueCheckpoint",
                "Failed to restore critique checkpoint after clear",
                exception,
            )
            false
        }
        if (!rollbackCommitted) {
            logger.error(
                "VersionCritiqueCheckpoint",
                "Critique checkpoint restore was not committed",
            )
        }
        // Still false after a successful restore, because the checkpoint remains stored.
        return false
    }

    /**
     * True only when the bare-prefix flag is set and no stage key exists, so a stored stage takes
     * precedence over the flag.
     */
    fun legacyStarted(): Boolean = key(STAGE) !in preferences && preferences.getBoolean(prefix, false)

    private fun key(field: String): String = "$prefix:$field"

    private companion object {
        const val STAGE = "stage"
        const val QUOTE_ID = "quote_id"
        const val QUOTE_EXPIRES_AT = "quote_expires_at"
        const val POLICY_VERSION = "policy_version"
        const val CLIENT_OPERATION_ID = "client_operation_id"
        val CHECKPOINT_FIELDS = listOf(
            STAGE,
            QUOTE_ID,
            QUOTE_EXPIRES_AT,
            POLICY_VERSION,
            CLIENT_OPERATION_ID,
        )
        const val TAG = "VersionCritiqueCheckpoint"
    }
}
