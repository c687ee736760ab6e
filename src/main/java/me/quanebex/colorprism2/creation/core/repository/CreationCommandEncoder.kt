/*
 * Turns each CreationAction into a FrozenHttpCommand. encode draws a command ID and dispatches on
 * the action type to a per-action encoder, which checks field limits and builds a relative path
 * plus a JSON body. encode then settles the idempotency key and freezes everything into a POST
 * command. A broken rule at any step throws InvalidCreationAction, so no command is built for a
 * bad action. Draft operations, message references and audio settings are checked and serialized
 * by helpers that the encoders call, and an encoder's optional stable key replaces a freshly
 * generated one so that retries of the same operation can share a key.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.security.MessageDigest

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import me.quanebex.colorprism2.creation.api.AudioDuckingRequest
import me.quanebex.colorprism2.creation.api.AudioSettingsRequest
import me.quanebex.colorprism2.creation.api.BgmSettingRequest
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.OriginalAudioSettingRequest
import me.quanebex.colorprism2.creation.api.OutputSettingsRequest
import me.quanebex.colorprism2.creation.api.OutputSpecRequest
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneTextField
import me.quanebex.colorprism2.creation.api.isSupportedSceneMode
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand

import okhttp3.HttpUrl

/**
 * Validates a semantic action at the client boundary, then emits the
 * immutable request form as a [FrozenHttpCommand].
 */
class CreationCommandEncoder(
    private val commandIdFactory: () -> CreationCommandId,
    private val idempotencyKeyFactory: () -> String
) {
    /**
     * Checks run in a fixed order: the command ID first, then the action's own rules, then the
     * chosen idempotency key. The first failure throws InvalidCreationAction and nothing after it
     * runs.
     */
    fun encode(action: CreationAction): FrozenHttpCommand {
        // The factory is called once per encode, before any action check, so a rejected action
        // still uses up one command ID.
        val commandId = commandIdFactory().also { requireId(it.value, "command ID") }
        // Each branch either returns an EncodedRequest with path, body and optional keys, or
        // throws.
        val request = when (action) {
            is CreationAction.CreateSession -> encodeCreateSession(action)
            is CreationAction.CreateProject -> encodeCreateProject(action)
            is CreationAction.SendMessage -> encodeMessage(action)
            is CreationAction.StartInitialPlanning -> encodeInitialPlanning(action)
            is CreationAction.CreateDraftRevision -> encodeDraftRevision(action)
            is CreationAction.RestoreDraftRevision -> encodeRestoreDraftRevision(action)
            is CreationAction.SubmitGeneration -> encodeGeneration(action)
            is CreationAction.SubmitPreview -> encodePreview(action)
            is CreationAction.AdoptPreview -> encodePreviewAdoption(action)
            is CreationAction.AcceptProposal -> encodeAcceptProposal(action)
            is CreationAction.RejectProposal -> encodeRejectProposal(action)
            is CreationAction.CancelJob -> encodeCancellation(action)
        }
        // Session creation, project creation with an operation ID, messages, initial planning,
        // restore, preview, adoption, and proposal accept and reject all carry a stable key. Draft
        // revisions, generation jobs and cancellations have none, so idempotencyKeyFactory
        // supplies their key on each encode.
        val idempotencyKey =
            request.stableIdempotencyKey ?: idempotencyKeyFactory()
        // The key is checked here whatever its source. An operation ID that passed only requireId,
        // such as an 8-character ID on a proposal accept, still fails here, because a key must be
        // 16 to 128 printable ASCII characters.
        requireIdempotencyKey(idempotencyKey)
        // The method is always POST, and the body is serialized to a string once here.
        return FrozenHttpCommand(
            id = commandId,
            method = "POST",
            relativePath = request.path,
            jsonBody = request.body.toString(),
            idempotencyKey = idempotencyKey,
            clientOperationId = request.clientOperationId
        )
    }

    private fun encodeCreateSession(
        action: CreationAction.CreateSession
    ): EncodedRequest {
        // An origin ID is optional, but when given it must be 1 to 128 characters.
        action.originId?.let { requireId(it, "origin ID") }
        // The operation ID also becomes the stable idempotency key below, so it must already meet
        // the key rules.
        requireIdempotencyKey(action.clientOperationId.value)
        return EncodedRequest(
            path = "creation-sessions",
            body = buildJsonObject {
                // Enum names are sent lowercased, for example ALBUM_SELECTION becomes
                // "album_selection".
                put("origin", action.origin.name.lowercase())
                // An absent origin ID is written as an explicit JSON null rather than left out.
                put("origin_id", action.originId?.let(::JsonPrimitive) ?: JsonNull)
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = action.clientOperationId.value
        )
    }

    private fun encodeCreateProject(
        action: CreationAction.CreateProject
    ): EncodedRequest {
        // Trimming happens before the length check, so a title of only spaces becomes empty and is
        // rejected. The trimmed form is what gets sent.
        val title = action.title.trim()
        if (title.isEmpty() || title.length > MAX_TITLE_LENGTH) invalid()

        action.originId?.let { requireId(it, "origin ID") }
        action.creationSessionId?.let { requireId(it, "creation session ID") }
        // The session ID falls back to the origin ID only for ALBUM_SELECTION; for other origins a
        // missing creationSessionId stays null.
        val effectiveSessionId = action.creationSessionId
            ?: action.originId?.takeIf { action.origin == ProjectOrigin.ALBUM_SELECTION }
        // A version, when present, must be at least 1 and needs a session, either given directly
        // or derived from an album origin.
        action.expectedCreationSessionVersion?.let {
            if (it < 1) invalid()
            if (effectiveSessionId == null) invalid()
        }
        // Album-selection and discovery-idea projects must carry both a session and its expected
        // version; other origins may omit both. Example: ALBUM_SELECTION with originId "a1", no
        // creationSessionId and version 3 passes and sends creation_session_id "a1".
        if (
            action.origin in setOf(
                ProjectOrigin.ALBUM_SELECTION,
                ProjectOrigin.DISCOVERY_IDEA
            ) &&
            (effectiveSessionId == null || action.expectedCreationSessionVersion == null)
        ) {
            invalid()
        }
        // Discovery ideas also need an origin ID, because it becomes idea_id.
        if (action.origin == ProjectOrigin.DISCOVERY_IDEA && action.originId == null) {
            invalid()
        }
        // For album selection the origin ID has already been used as the session ID, so idea_id is
        // null. For any other origin, idea_id is the origin ID, which may itself be null.
        val ideaId = action.originId
            .takeUnless { action.origin == ProjectOrigin.ALBUM_SELECTION }

        // The operation ID is optional here. Without it the request has no stable key, and encode
        // falls back to the factory.
        action.clientOperationId?.let { requireIdempotencyKey(it.value) }

        return EncodedRequest(
            path = "projects",
            body = buildJsonObject {
                put("origin", action.origin.name.lowercase())
                put("creation_session_id", effectiveSessionId?.let(::JsonPrimitive) ?: JsonNull)
                put(
                    "expected_creation_session_version",
                    action.expectedCreationSessionVersion?.let(::JsonPrimitive) ?: JsonNull
                )
                put("idea_id", ideaId?.let(::JsonPrimitive) ?: JsonNull)
                put("title", title)
            },
            clientOperationId = action.clientOperationId?.value,
            stableIdempotencyKey = action.clientOperationId?.value
        )
    }

    private fun encodeMessage(action: CreationAction.SendMessage): EncodedRequest {
        requireId(action.projectId.value, "project ID")
        // Text may be blank only when at least one reference is attached. Text longer than
        // MAX_MESSAGE_LENGTH is rejected even when references are present.
        if (
            action.text.length > MAX_MESSAGE_LENGTH ||
            (action.text.isBlank() && action.references.isEmpty())
        ) {
            invalid()
        }
        if (action.expectedRevision < 1L) invalid()
        // At most MAX_REFERENCE_COUNT references are allowed, and a single read-only reference
        // rejects the whole message.
        if (
            action.references.size > MAX_REFERENCE_COUNT ||
            action.references.any(MessageReference::isReadOnly)
        ) {
            invalid()
        }
        // Only the general ID length is checked here. stableMessageIdempotencyKey below turns an
        // operation ID that is too short, or that has non-printable characters, into a hashed key
        // instead of failing.
        requireId(action.clientOperationId.value, "client operation ID")

        return EncodedRequest(
            path = path("projects", action.projectId.value, "messages"),
            body = buildJsonObject {
                put("content", action.text)
                put(
                    "references",
                    buildJsonArray {
                        // encodeReference checks each reference as it serializes it, so one bad
                        // reference throws and stops the whole message.
                        action.references.forEach { reference ->
                            add(encodeReference(reference))
                        }
                    }
                )
                put("expected_revision", action.expectedRevision)
                put("client_operation_id", action.clientOperationId.value)
                put(
                    "allow_agent_override_user_edits",
                    action.allowAgentOverrideUserEdits
                )
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = stableMessageIdempotencyKey(
                action.clientOperationId.value
            )
        )
    }

    private fun encodeInitialPlanning(
        action: CreationAction.StartInitialPlanning
    ): EncodedRequest {
        requireId(action.projectId.value, "project ID")
        if (action.expectedRevision < 1L) invalid()
        // A target scene count, when given, must be between 1 and MAX_SCENE_COUNT inclusive.
        action.targetSceneCount?.let {
            if (it !in 1..MAX_SCENE_COUNT) invalid()
        }
        requireId(action.clientOperationId.value, "client operation ID")

        return EncodedRequest(
            path = path(
                "projects",
                action.projectId.value,
                "initial-story-plan"
            ),
            body = buildJsonObject {
                put("expected_revision", action.expectedRevision)
                put("client_operation_id", action.clientOperationId.value)
                // A missing scene count is left out of the body rather than sent as null.
                action.targetSceneCount?.let {
                    put("target_scene_count", it)
                }
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = stableMessageIdempotencyKey(
                action.clientOperationId.value
            )
        )
    }

    /**
     * Serializes one reference as an object tagged by "type" after checking the ID of its kind.
     * Unknown references are always rejected.
     */
    private fun encodeReference(reference: MessageReference): JsonObject {
        return when (reference) {
            is MessageReference.Scene -> {
                requireId(reference.sceneId.value, "scene ID")
                // Scene references pin a revision, which must be at least 1.
                if (reference.revision < 1L) invalid()
                buildJsonObject {
                    put("type", "scene")
                    put("scene_id", reference.sceneId.value)
                    put("revision", reference.revision)
                }
            }

            is MessageReference.Message -> {
                requireId(reference.messageId.value, "message ID")
                buildJsonObject {
                    put("type", "message")
                    put("message_id", reference.messageId.value)
                }
            }

            is MessageReference.Asset -> {
                requireId(reference.assetId.value, "asset ID")
                buildJsonObject {
                    put("type", "asset")
                    put("asset_id", reference.assetId.value)
                }
            }

            is MessageReference.Version -> {
                requireId(reference.versionId.value, "version ID")
                buildJsonObject {
                    put("type", "version")
                    put("version_id", reference.versionId.value)
                }
            }

            is MessageReference.Unknown -> invalid()
        }
    }

    private fun encodeDraftRevision(
        action: CreationAction.CreateDraftRevision
    ): EncodedRequest {
        requireId(action.projectId.value, "project ID")
        if (action.expectedRevision < 1L) invalid()
        // A draft revision must carry between 1 and MAX_DRAFT_OPERATIONS operations.
        if (
            action.operations.isEmpty() ||
            action.operations.size > MAX_DRAFT_OPERATIONS
        ) {
            invalid()
        }
        requireId(action.clientOperationId.value, "client operation ID")

        // No stable key is set here, so each encode of a draft revision takes its idempotency key
        // from idempotencyKeyFactory.
        return EncodedRequest(
            path = path("projects", action.projectId.value, "draft-revisions"),
            body = buildJsonObject {
                put("expected_revision", action.expectedRevision)
                put(
                    "operations",
                    buildJsonArray {
                        // Operations are serialized in list order, and encodeDraftOperation throws
                        // on the first invalid one.
                        action.operations.forEach { operation ->
                            add(encodeDraftOperation(operation))
                        }
                    }
                )
            },
            clientOperationId = action.clientOperationId.value
        )
    }

    private fun encodeRestoreDraftRevision(
        action: CreationAction.RestoreDraftRevision
    ): EncodedRequest {
        requireId(action.projectId.value, "project ID")
        // The target revision ID is a plain string and gets only the 1 to 128 length check.
        requireId(action.targetRevisionId, "target revision ID")
        requireId(action.clientOperationId.value, "client operation ID")
        if (action.expectedRevision < 1L) invalid()
        return EncodedRequest(
            path = path(
                "projects",
                action.projectId.value,
                "draft-revisions",
                "restore"
            ),
            body = buildJsonObject {
                put("expected_revision", action.expectedRevision)
                put("target_revision_id", action.targetRevisionId)
                put("client_operation_id", action.clientOperationId.value)
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = action.clientOperationId.value
        )
    }

    /**
     * Serializes one draft operation to an object whose "type" names the operation, after applying
     * that operation's own limits.
     */
    private fun encodeDraftOperation(
        operation: DraftOperation
    ): JsonObject {
        return when (operation) {
            is DraftOperation.SetOutputSettings -> {
                // Read-only and spec checks for this case live in encodeOutputSettings.
                encodeOutputSettings(operation.settings)
            }

            is DraftOperation.UpdateSceneText -> {
                requireId(operation.sceneId.value, "scene ID")
                // Every scene text field is capped at MAX_SCENE_TEXT_LENGTH, and titles have the
                // tighter MAX_SCENE_TITLE_LENGTH cap. An empty value passes both checks.
                if (operation.value.length > MAX_SCENE_TEXT_LENGTH) {
                    invalid()
                }
                if (
                    operation.field == SceneTextField.TITLE &&
                    operation.value.length > MAX_SCENE_TITLE_LENGTH
                ) {
                    invalid()
                }
                buildJsonObject {
                    put("type", "update_scene_text")
                    put("scene_id", operation.sceneId.value)
                    put("field", operation.field.wireValue)
                    put("value", operation.value)
                }
            }

            is DraftOperation.SetSceneDuration -> {
                requireId(operation.sceneId.value, "scene ID")
                // Writing MIN until MAX + 1 makes both bounds inclusive: 1000 and 60000 ms pass,
                // while 999 and 60001 ms fail.
                if (
                    operation.targetDurationMillis !in
                        MIN_SCENE_DURATION_MILLIS until
                        MAX_SCENE_DURATION_MILLIS + 1
                ) {
                    invalid()
                }
                buildJsonObject {
                    put("type", "set_scene_duration")
                    put("scene_id", operation.sceneId.value)
                    put("target_duration_ms", operation.targetDurationMillis)
                }
            }

            is DraftOperation.InsertScene -> {
                // Insert positions run from 0 to MAX_SCENE_COUNT inclusive, one wider than the
                // MoveScene range. The title must be non-blank, but description and narration may
                // be empty.
                if (
                    operation.position !in 0..MAX_SCENE_COUNT ||
                    operation.title.isBlank() ||
                    operation.title.length > MAX_SCENE_TITLE_LENGTH ||
                    operation.description.length > MAX_SCENE_TEXT_LENGTH ||
                    operation.narration.length > MAX_SCENE_TEXT_LENGTH ||
                    operation.targetDurationMillis !in
                        MIN_SCENE_DURATION_MILLIS until
                        MAX_SCENE_DURATION_MILLIS + 1
                ) {
                    invalid()
                }
                // An inserted scene carries no scene ID, so none is checked or sent.
                buildJsonObject {
                    put("type", "insert_scene")
                    put("position", operation.position)
                    put("title", operation.title)
                    put("description", operation.description)
                    put("narration", operation.narration)
                    put("target_duration_ms", operation.targetDurationMillis)
                }
            }

            is DraftOperation.DeleteScene -> {
                requireId(operation.sceneId.value, "scene ID")
                buildJsonObject {
                    put("type", "delete_scene")
                    put("scene_id", operation.sceneId.value)
                }
            }

            is DraftOperation.MoveScene -> {
                requireId(operation.sceneId.value, "scene ID")
                // Target positions run from 0 to MAX_SCENE_COUNT - 1, that is 0 to 19.
                if (operation.targetPosition !in 0 until MAX_SCENE_COUNT) {
                    invalid()
                }
                buildJsonObject {
                    put("type", "move_scene")
                    put("scene_id", operation.sceneId.value)
                    put("target_position", operation.targetPosition)
                }
            }

            is DraftOperation.ReorderBindings -> {
                requireId(operation.sceneId.value, "scene ID")
                val bindingIds = operation.bindingIds
                // Between 1 and MAX_SCENE_BINDINGS binding IDs are required, with no repeats.
                // distinct compares the ID objects by equals.
                if (
                    bindingIds.isEmpty() ||
                    bindingIds.size > MAX_SCENE_BINDINGS ||
                    bindingIds.distinct().size != bindingIds.size
                ) {
                    invalid()
                }
                // Each ID's length is checked only after the count and duplicate checks pass.
                bindingIds.forEach { requireId(it.value, "binding ID") }
                buildJsonObject {
                    put("type", "reorder_bindings")
                    put("scene_id", operation.sceneId.value)
                    put(
                        "binding_ids",
                        buildJsonArray {
                            // The array keeps the list's order.
                            bindingIds.forEach { add(it.value) }
                        }
                    )
                }
            }

            is DraftOperation.AddBinding -> {
                requireId(operation.sceneId.value, "scene ID")
                requireId(operation.assetId.value, "asset ID")
                val sourceInMillis = operation.sourceInMillis
                val sourceOutMillis = operation.sourceOutMillis
                // The source in and out points must be given together or both left out; one
                // without the other is rejected.
                if ((sourceInMillis == null) != (sourceOutMillis == null)) {
                    invalid()
                }
                // When present, the in point must be non-negative and the out point strictly
                // later: in 0 and out 500 passes, while in 500 and out 500 fails.
                if (
                    sourceInMillis != null &&
                    sourceOutMillis != null &&
                    (sourceInMillis < 0L || sourceOutMillis <= sourceInMillis)
                ) {
                    invalid()
                }
                buildJsonObject {
                    put("type", "add_binding")
                    put("scene_id", operation.sceneId.value)
                    put("asset_id", operation.assetId.value)
                    put("role", operation.role.wireValue)
                    // Missing points are sent as explicit JSON nulls.
                    put("in_ms", sourceInMillis?.let(::JsonPrimitive) ?: JsonNull)
                    put("out_ms", sourceOutMillis?.let(::JsonPrimitive) ?: JsonNull)
                }
            }

            is DraftOperation.RemoveBinding -> {
                requireId(operation.bindingId.value, "binding ID")
                buildJsonObject {
                    put("type", "remove_binding")
                    put("binding_id", operation.bindingId.value)
                }
            }

            is DraftOperation.SetSceneMode -> {
                requireId(operation.sceneId.value, "scene ID")
                // The pair of source mode and generation mode must be one that
                // isSupportedSceneMode accepts.
                if (
                    !isSupportedSceneMode(
                        operation.sourceMode,
                        operation.generationMode
                    )
                ) {
                    invalid()
                }
                // A provider input mode is allowed only with IMAGE_TO_VIDEO generation, and its
                // UNKNOWN value is always rejected.
                if (
                    operation.generationMode != SceneGenerationMode.IMAGE_TO_VIDEO &&
                    operation.providerInputMode != null
                ) {
                    invalid()
                }
                if (operation.providerInputMode == SceneProviderInputMode.UNKNOWN) {
                    invalid()
                }
                buildJsonObject {
                    put("type", "set_scene_mode")
                    put("scene_id", operation.sceneId.value)
                    // Scene modes are sent as raw enum names, not lowercased like the origin and
                    // audio enums.
                    put("source_mode", operation.sourceMode.name)
                    put("generation_mode", operation.generationMode.name)
                    // provider_input_mode is left out when null.
                    operation.providerInputMode?.let { put("provider_input_mode", it.wireValue) }
                }
            }
        }
    }

    /**
     * Rejects read-only settings and any outputSpec not equal to a default OutputSpecRequest(), so
     * the spec fields written below are those of OutputSpecRequest().
     */
    private fun encodeOutputSettings(settings: OutputSettingsRequest): JsonObject {
        if (settings.isReadOnly || settings.outputSpec != OutputSpecRequest()) invalid()
        return buildJsonObject {
            put("type", "set_output_settings")
            put(
                "output_settings",
                buildJsonObject {
                    put(
                        "output_spec",
                        buildJsonObject {
                            put("container", settings.outputSpec.container)
                            put("aspect_ratio", settings.outputSpec.aspectRatio)
                            put("width", settings.outputSpec.width)
                            put("height", settings.outputSpec.height)
                            put("fps", settings.outputSpec.fps)
                            put("video_codec", settings.outputSpec.videoCodec)
                            put("audio_codec", settings.outputSpec.audioCodec)
                        }
                    )
                    // The audio block is checked inside encodeAudioSettings and its helpers, which
                    // may throw.
                    put("audio", encodeAudioSettings(settings.audio))
                }
            )
        }
    }

    /**
     * Builds the audio block. The per-scene, BGM and ducking parts are checked by their own
     * encoders, while the failure policy, target loudness and true-peak values are written as
     * given.
     */
    private fun encodeAudioSettings(settings: AudioSettingsRequest): JsonObject {
        return buildJsonObject {
            put(
                "original_audio",
                buildJsonArray {
                    // Each per-scene entry is checked in turn, and an empty list gives an empty
                    // array.
                    settings.originalAudio.forEach { add(encodeOriginalAudio(it)) }
                }
            )
            // When there is no BGM, the field is sent as JSON null.
            put(
                "bgm",
                settings.bgm?.let(::encodeBgm) ?: JsonNull
            )
            put("ducking", encodeDucking(settings.ducking))
            put("failure_policy", settings.failurePolicy.name.lowercase())
            put("target_lufs", settings.targetLufs)
            put("true_peak_dbtp", settings.truePeakDbtp)
        }
    }

    private fun encodeOriginalAudio(
        setting: OriginalAudioSettingRequest
    ): JsonObject {
        requireId(setting.sceneId.value, "scene ID")
        // Gain must be finite and within -60 to +12 dB inclusive, so NaN and infinities fail.
        if (setting.gainDb.isFinite().not() || setting.gainDb !in -60.0..12.0) {
            invalid()
        }
        return buildJsonObject {
            put("scene_id", setting.sceneId.value)
            put("original_audio_mode", setting.mode.name.lowercase())
            put("gain_db", setting.gainDb)
        }
    }

    private fun encodeBgm(setting: BgmSettingRequest): JsonObject {
        requireId(setting.id.value, "BGM ID")
        // The license reference must be non-blank and at most 256 characters.
        if (setting.licenseRef.isBlank() || setting.licenseRef.length > 256) invalid()
        if (setting.gainDb.isFinite().not() || setting.gainDb !in -60.0..12.0) invalid()
        // Trim in must be non-negative and trim out strictly later. For example, 0 to 30000 ms
        // passes, but 30000 to 30000 fails.
        if (
            setting.trimInMillis < 0L ||
            setting.trimOutMillis <= setting.trimInMillis
        ) invalid()
        // Each fade must be 0 to 5000 ms inclusive.
        if (setting.fadeInMillis !in 0L..5_000L) invalid()
        if (setting.fadeOutMillis !in 0L..5_000L) invalid()
        return buildJsonObject {
            put("bgm_id", setting.id.value)
            put("source", setting.source.name.lowercase())
            put("license_ref", setting.licenseRef)
            put("gain_db", setting.gainDb)
            put("loop_mode", setting.loopMode.name.lowercase())
            put("trim_in_ms", setting.trimInMillis)
            put("trim_out_ms", setting.trimOutMillis)
            put("fade_in_ms", setting.fadeInMillis)
            put("fade_out_ms", setting.fadeOutMillis)
        }
    }

    /**
     * Ducking is either off, sent with only its mode, or automatic with bounded parameters;
     * Unknown is always rejected.
     */
    private fun encodeDucking(ducking: AudioDuckingRequest): JsonObject {
        return when (ducking) {
            AudioDuckingRequest.None -> buildJsonObject {
                put("mode", "none")
            }
            is AudioDuckingRequest.Automatic -> {
                // Automatic ducking can only lower the level: the target gain must be finite and
                // from -60 to 0 dB.
                if (ducking.targetGainDb.isFinite().not() || ducking.targetGainDb !in -60.0..0.0) {
                    invalid()
                }
                // Attack must be 10 to 1000 ms and release 10 to 3000 ms, both inclusive.
                if (ducking.attackMillis !in 10L..1_000L) invalid()
                if (ducking.releaseMillis !in 10L..3_000L) invalid()
                buildJsonObject {
                    put("mode", "automatic")
                    put("target_gain_db", ducking.targetGainDb)
                    put("attack_ms", ducking.attackMillis)
                    put("release_ms", ducking.releaseMillis)
                }
            }
            is AudioDuckingRequest.Unknown -> invalid()
        }
    }

    /**
     * Generation jobs get no stable key, so their idempotency key comes from idempotencyKeyFactory
     * on each encode.
     */
    private fun encodeGeneration(action: CreationAction.SubmitGeneration): EncodedRequest {
        requireId(action.projectId.value, "project ID")
        requireId(action.quoteId, "quote ID")
        if (action.expectedRevision < 1L) invalid()
        requireId(action.clientOperationId.value, "client operation ID")
        return EncodedRequest(
            path = path("projects", action.projectId.value, "generation-jobs"),
            body = buildJsonObject {
                put("quote_id", action.quoteId)
                put("expected_revision", action.expectedRevision)
                put("client_operation_id", action.clientOperationId.value)
            },
            clientOperationId = action.clientOperationId.value
        )
    }

    private fun encodePreview(action: CreationAction.SubmitPreview): EncodedRequest {
        requireId(action.projectId.value, "project ID")
        requireId(action.quoteId, "quote ID")
        if (action.expectedRevision < 1L) invalid()
        requireId(action.clientOperationId.value, "client operation ID")
        // The operation ID becomes the stable key, so it is checked against the key rules here
        // before the request is built.
        requireIdempotencyKey(action.clientOperationId.value)
        return EncodedRequest(
            path = path("projects", action.projectId.value, "preview-jobs"),
            body = buildJsonObject {
                put("quote_id", action.quoteId)
                put("expected_revision", action.expectedRevision)
                put("client_operation_id", action.clientOperationId.value)
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = action.clientOperationId.value
        )
    }

    private fun encodePreviewAdoption(
        action: CreationAction.AdoptPreview
    ): EncodedRequest {
        requireId(action.previewId, "preview ID")
        if (action.expectedRevision < 1L) invalid()
        requireId(action.clientOperationId.value, "client operation ID")
        requireIdempotencyKey(action.clientOperationId.value)
        // The adoption body carries only the expected revision. The operation ID goes in the
        // command's clientOperationId and idempotency key, not in the JSON.
        return EncodedRequest(
            path = path("previews", action.previewId, "adoptions"),
            body = buildJsonObject {
                put("expected_revision", action.expectedRevision)
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = action.clientOperationId.value
        )
    }

    private fun encodeAcceptProposal(
        action: CreationAction.AcceptProposal
    ): EncodedRequest {
        requireId(action.proposalId.value, "proposal ID")
        if (action.expectedRevision < 1L) invalid()
        requireId(action.clientOperationId.value, "client operation ID")
        // Accept and reject differ only in their last path segment. Both reuse the operation ID as
        // the stable key, which encode then checks against the key rules.
        return EncodedRequest(
            path = path("proposals", action.proposalId.value, "accept"),
            body = buildJsonObject {
                put("expected_revision", action.expectedRevision)
                put("client_operation_id", action.clientOperationId.value)
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = action.clientOperationId.value
        )
    }

    private fun encodeRejectProposal(
        action: CreationAction.RejectProposal
    ): EncodedRequest {
        requireId(action.proposalId.value, "proposal ID")
        if (action.expectedRevision < 1L) invalid()
        requireId(action.clientOperationId.value, "client operation ID")
        return EncodedRequest(
            path = path("proposals", action.proposalId.value, "reject"),
            body = buildJsonObject {
                put("expected_revision", action.expectedRevision)
                put("client_operation_id", action.clientOperationId.value)
            },
            clientOperationId = action.clientOperationId.value,
            stableIdempotencyKey = action.clientOperationId.value
        )
    }

    /**
     * Cancellation sends an empty JSON object and no client operation ID, so its idempotency key
     * comes from the factory.
     */
    private fun encodeCancellation(action: CreationAction.CancelJob): EncodedRequest {
        requireId(action.jobId.value, "job ID")
        return EncodedRequest(
            path = path("jobs", action.jobId.value, "cancel"),
            body = JsonObject(emptyMap())
        )
    }

    /**
     * Builds a relative path by letting OkHttp percent-encode each segment. HttpUrl.Builder needs
     * a scheme and host to build, but only the encoded path is kept, without its leading slash.
     * Example: ("projects", "p 1", "messages") gives "projects/p%201/messages", and a "/" inside
     * an ID becomes %2F rather than a new segment.
     */
    private fun path(vararg segments: String): String {
        val builder = HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
        segments.forEach(builder::addPathSegment)
        return builder.build().encodedPath.removePrefix("/")
    }

    /**
     * IDs must be 1 to MAX_ID_LENGTH characters with any content. The label names the failing
     * field in the exception message.
     */
    private fun requireId(value: String, label: String) {
        if (value.isEmpty() || value.length > MAX_ID_LENGTH) {
            throw InvalidCreationAction("invalid_request: $label")
        }
    }

    /**
     * Idempotency keys must be 16 to MAX_ID_LENGTH characters long, all printable ASCII (codes 32
     * to 126, including space).
     */
    private fun requireIdempotencyKey(value: String) {
        if (value.length !in 16..MAX_ID_LENGTH || value.any { it.code !in 32..126 }) {
            invalid()
        }
    }

    /** Returns the operation ID if it is a valid idempotency key, otherwise a SHA-256 derived key. */
    private fun stableMessageIdempotencyKey(clientOperationId: String): String {
        // This is the same rule as requireIdempotencyKey, checked without throwing so that a
        // qualifying operation ID can be reused as is.
        if (
            clientOperationId.length in 16..MAX_ID_LENGTH &&
            clientOperationId.all { it.code in 32..126 }
        ) {
            return clientOperationId
        }
        // The hex digest is 64 characters long, so "message-" plus the digest makes 72 printable
        // characters, which always passes the key check. The same operation ID always produces the
        // same key.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(clientOperationId.toByteArray(Charsets.UTF_8))
        return "message-" +
            digest.joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
    }

    /**
     * Returning Nothing lets invalid() stand as a value in when branches and elvis expressions.
     */
    private fun invalid(): Nothing {
        throw InvalidCreationAction("invalid_request")
    }

    /**
     * Carries one encoded action back to encode. A null stableIdempotencyKey tells encode to
     * generate a key.
     */
    private data class EncodedRequest(
        val path: String,
        val body: JsonObject,
        val clientOperationId: String? = null,
        val stableIdempotencyKey: String? = null
    )

    private companion object {
        /**
         * Upper length for IDs, and also for idempotency keys.
         */
        const val MAX_ID_LENGTH = 128
        const val MAX_MESSAGE_LENGTH = 4_000
        const val MAX_REFERENCE_COUNT = 10
        const val MAX_DRAFT_OPERATIONS = 20
        /**
         * Caps the planning scene count and bounds the insert and move positions.
         */
        const val MAX_SCENE_COUNT = 20
        const val MAX_SCENE_BINDINGS = 5
        const val MIN_SCENE_DURATION_MILLIS = 1_000L
        const val MAX_SCENE_DURATION_MILLIS = 60_000L
        const val MAX_SCENE_TEXT_LENGTH = 2_000
        const val MAX_SCENE_TITLE_LENGTH = 120
        const val MAX_TITLE_LENGTH = 120
    }
}
