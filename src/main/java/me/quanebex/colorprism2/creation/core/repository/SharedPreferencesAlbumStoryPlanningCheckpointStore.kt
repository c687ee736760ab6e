package me.quanebex.colorprism2.creation.core.repository

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

public class SharedPreferencesAlbumStoryPlanningCheckpointStore(
    context: Context,
    preferencesName: String = DEFAULT_PREFERENCES_NAME,
) : AlbumStoryPlanningCheckpointStore {
    /**
     * Private-mode preferences file, opened once in init and shared by all three operations.
     */
    private val preferences: SharedPreferences
    /**
     * Serializes the preference read in load and the edit-and-commit steps in save and clear
     * within this instance.
     */
    private val lock = Any()

    init {
        // The application context is taken so the store does not keep a shorter-lived context
        // reachable.
        val applicationContext = context.applicationContext
        // A blank name fails construction with IllegalArgumentException.
        require(preferencesName.isNotBlank())
        preferences = applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }

    override suspend fun load(selectionId: PhotoSelectionId): CreationResult<AlbumStoryPlanningCheckpoint?> {
        return withContext(Dispatchers.IO) {
            try {
                // A missing key yields Success(null), so having no checkpoint is not an error.
                val encoded = synchronized(lock) { preferences.getString(selectionId.key(), null) }
                    ?: return@withContext CreationResult.Success(null)
                val checkpoint = JSON.decodeFromString(Payload.serializer(), encoded).toDomain()
                // A stored payload whose own selection id differs from the requested one is
                // reported as corrupt rather than returned.
                if (checkpoint.selectionId != selectionId) return@withContext corruptCheckpoint()
                CreationResult.Success(checkpoint)
            } catch (_: SerializationException) {
                corruptCheckpoint()
            } catch (_: IllegalArgumentException) {
                corruptCheckpoint()
            } catch (_: ClassCastException) {
                corruptCheckpoint()
            }
        }
    }

    override suspend fun save(checkpoint: AlbumStoryPlanningCheckpoint): CreationResult<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Encoding happens outside the lock, so only the write itself is serialized.
                val encoded = JSON.encodeToString(Payload.serializer(), Payload.from(checkpoint))
                val committed = synchronized(lock) {
                    // commit writes synchronously and reports success as a Boolean; a checkpoint
                    // saved earlier for the same selection is replaced.
                    preferences.edit()
                        .putString(checkpoint.selectionId.key(), encoded)
                        .commit()
                }
                // A false commit is a retryable write failure.
                if (committed) CreationResult.Success(Unit)
                else checkpointFailure("checkpoint_write_failed", userAction = "retry")
            } catch (_: RuntimeException) {
                checkpointFailure("checkpoint_write_failed", userAction = "retry")
            }
        }
    }

    override suspend fun clear(selectionId: PhotoSelectionId): CreationResult<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val committed = synchronized(lock) {
                    // The key is removed without first checking that it exists.
                    preferences.edit().remove(selectionId.key()).commit()
                }
                if (committed) CreationResult.Success(Unit)
                else checkpointFailure("checkpoint_clear_failed", userAction = "retry")
            } catch (_: RuntimeException) {
                // Any RuntimeException, including a blank selection id, becomes a retryable clear
                // failure.
                checkpointFailure("checkpoint_clear_failed", userAction = "retry")
            }
        }
    }

    // Preference key: prefix followed by the hex SHA-256 digest of the selection id.
    private fun PhotoSelectionId.key(): String {
        // A blank id throws IllegalArgumentException; load reports it as corrupt, while save and
        // clear report it as a failed write or clear.
        require(value.isNotBlank())
        // SHA-256 gives 32 bytes, so a key is the 10-character prefix plus 64 hex characters, 74
        // in all.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray())
        return buildString(digest.size * 2 + KEY_PREFIX.length) {
            append(KEY_PREFIX)
            digest.forEach { byte ->
                val value = byte.toInt() and 0xff
                // The high nibble comes first; for example 0x3a gives 58, written as '3' then 'a'.
                append(HEX_DIGITS[value ushr 4])
                append(HEX_DIGITS[value and 0x0f])
            }
        }
    }

    /**
     * A corrupt checkpoint asks the user to cancel, because reading the same stored string again
     * fails in the same way.
     */
    private fun corruptCheckpoint(): CreationResult.Failure = checkpointFailure("checkpoint_corrupt", userAction = "cancel")

    /**
     * requestId stays null because these failures are raised locally by the store.
     */
    private fun checkpointFailure(code: String, userAction: String): CreationResult.Failure {
        return CreationResult.Failure(
            CreationFailure.Rejected(
                code = code,
                requestId = null,
                userAction = userAction,
            ),
        )
    }

    /**
     * The property names are the JSON keys already on disk. Fields that default to null may be
     * missing from stored JSON, but fields without a default must be present or decoding fails.
     */
    @Serializable
    private data class Payload(
        val formatVersion: Int,
        val selectionId: String,
        val ideaId: String,
        val projectTitle: String,
        val creationSessionId: String,
        val expectedCreationSessionVersion: Long,
        val projectOperationId: String,
        val stage: String,
        val projectId: String?,
        val planningOperationId: String?,
        val planningCommandId: String?,
        val planningCommandStatus: String?,
        val baselineLatestJobId: String?,
        val planningFailureType: String? = null,
        val planningFailureCode: String? = null,
        val planningFailureRequestId: String? = null,
        val planningFailureUserAction: String? = null,
        val targetSceneCount: Int? = null,
    ) {
        fun toDomain(): AlbumStoryPlanningCheckpoint {
            // Only format version 1 is accepted; any other value throws IllegalArgumentException
            // and load reports the checkpoint as corrupt.
            require(formatVersion == FORMAT_VERSION)
            // A command id and its status must be present together or absent together, so a
            // receipt is never half built.
            require((planningCommandId == null) == (planningCommandStatus == null))
            return AlbumStoryPlanningCheckpoint(
                selectionId = PhotoSelectionId(selectionId),
                ideaId = IdeaId(ideaId),
                projectTitle = projectTitle,
                creationSessionId = creationSessionId,
                expectedCreationSessionVersion = expectedCreationSessionVersion,
                projectOperationId = ClientOperationId(projectOperationId),
                stage = requireNotNull(AlbumStoryPlanningCheckpointStage.fromWireValue(stage)),
                projectId = projectId?.let(::ProjectId),
                planningOperationId = planningOperationId?.let(::ClientOperationId),
                planningReceipt = if (planningCommandId != null) {
                    CommandReceipt(
                        commandId = CreationCommandId(planningCommandId),
                        status = LocalCommandStatus.valueOf(requireNotNull(planningCommandStatus)),
                    )
                } else {
                    null
                },
                baselineLatestJobId = baselineLatestJobId?.let(::JobId),
                planningFailure = decodePlanningFailure(),
                targetSceneCount = targetSceneCount,
            )
        }

        /**
         * Rebuilds the failure from the type string plus the optional code, request id and user
         * action fields.
         */
        private fun decodePlanningFailure(): CreationFailure? {
            return when (planningFailureType) {
                // With no failure type, any leftover detail field makes the payload invalid.
                null -> {
                    require(planningFailureCode == null)
                    require(planningFailureRequestId == null)
                    require(planningFailureUserAction == null)
                    null
                }
                // Offline, AuthenticationRequired and IdentityRevoked ignore the detail fields.
                FAILURE_OFFLINE -> CreationFailure.Offline
                // Rejected and Conflict need a code; their request id and user action may be null.
                FAILURE_REJECTED -> CreationFailure.Rejected(
                    code = requireNotNull(planningFailureCode),
                    requestId = planningFailureRequestId,
                    userAction = planningFailureUserAction,
                )
                FAILURE_CONFLICT -> CreationFailure.Conflict(
                    code = requireNotNull(planningFailureCode),
                    requestId = planningFailureRequestId,
                    userAction = planningFailureUserAction,
                )
                // Unknown keeps only the request id.
                FAILURE_UNKNOWN -> CreationFailure.Unknown(planningFailureRequestId)
                FAILURE_AUTHENTICATION_REQUIRED -> CreationFailure.AuthenticationRequired
                FAILURE_IDENTITY_REVOKED -> CreationFailure.IdentityRevoked
                else -> throw IllegalArgumentException("Unknown planning failure type")
            }
        }

        companion object {
            /**
             * Builds the stored form, always stamping the current FORMAT_VERSION and keeping each
             * failure detail only for the failure kinds that carry it.
             */
            fun from(checkpoint: AlbumStoryPlanningCheckpoint): Payload {
                val failure = checkpoint.planningFailure
                return Payload(
                formatVersion = FORMAT_VERSION,
                selectionId = checkpoint.selectionId.value,
                ideaId = checkpoint.ideaId.value,
                projectTitle = checkpoint.projectTitle,
                creationSessionId = checkpoint.creationSessionId,
                expectedCreationSessionVersion = checkpoint.expectedCreationSessionVersion,
                projectOperationId = checkpoint.projectOperationId.value,
                stage = checkpoint.stage.wireValue,
                targetSceneCount = checkpoint.targetSceneCount,
                projectId = checkpoint.projectId?.value,
                planningOperationId = checkpoint.planningOperationId?.value,
                planningCommandId = checkpoint.planningReceipt?.commandId?.value,
                planningCommandStatus = checkpoint.planningReceipt?.status?.name,
                baselineLatestJobId = checkpoint.baselineLatestJobId?.value,
                    planningFailureType = failure?.wireType(),
                    planningFailureCode = when (failure) {
                        is CreationFailure.Rejected -> failure.code
                        is CreationFailure.Conflict -> failure.code
                        else -> null
                    },
                    planningFailureRequestId = when (failure) {
                        is CreationFailure.Rejected -> failure.requestId
                        is CreationFailure.Conflict -> failure.requestId
                        is CreationFailure.Unknown -> failure.requestId
                        else -> null
                    },
                    planningFailureUserAction = when (failure) {
                        is CreationFailure.Rejected -> failure.userAction
                        is CreationFailure.Conflict -> failure.userAction
                        else -> null
                    },
                )
            }

            /**
             * As an exhaustive when with no else, this stops compiling when a new CreationFailure
             * subtype is added, until that subtype is given a wire string.
             */
            private fun CreationFailure.wireType(): String = when (this) {
                CreationFailure.Offline -> FAILURE_OFFLINE
                CreationFailure.IdentityRevoked -> FAILURE_IDENTITY_REVOKED
                CreationFailure.AuthenticationRequired -> FAILURE_AUTHENTICATION_REQUIRED
                is CreationFailure.Conflict -> FAILURE_CONFLICT
                is CreationFailure.Rejected -> FAILURE_REJECTED
                is CreationFailure.Unknown -> FAILURE_UNKNOWN
            }
        }
    }

    private companion object {
        /**
         * Written into every payload and required to match exactly on load.
         */
        private const val FORMAT_VERSION = 1
        private const val KEY_PREFIX = "selection."
        private const val HEX_DIGITS = "0123456789abcdef"

        /**
         * The default preferences file name; changing it makes the store read from a different
         * file.
         */
        private const val DEFAULT_PREFERENCES_NAME = "colorprism-album-story-planning-v1"
        /**
         * The wireType function and decodePlanningFailure must use these same strings, or a
         * checkpoint that was saved cannot be read back.
         */
        private const val FAILURE_OFFLINE = "offline"
        private const val FAILURE_REJECTED = "rejected"
        private const val FAILURE_CONFLICT = "conflict"
        private const val FAILURE_UNKNOWN = "unknown"
        private const val FAILURE_AUTHENTICATION_REQUIRED = "authentication_required"
        private const val FAILURE_IDENTITY_REVOKED = "identity_revoked"

        /**
         * With unknown keys not ignored, stored JSON that has an extra field fails to decode and
         * load reports the checkpoint as corrupt.
         */
        val JSON = Json { ignoreUnknownKeys = false }
    }
}
