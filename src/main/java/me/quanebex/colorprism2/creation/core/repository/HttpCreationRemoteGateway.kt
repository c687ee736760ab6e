/*
 * Reads creation data from a remote HTTP API and decodes it into the creation model. It covers
 * three flows: a paged project list, a workspace snapshot whose collections are followed page by
 * page, and a generation quote sent as a POST command with an idempotency key. Reads go through
 * AuthenticatedReadTransport.get, and the quote goes through the optional FrozenCommandTransport.
 * In every flow an IOException becomes Offline, a non-2xx status goes through toFailure, and a
 * decoding error becomes Unknown or workspace_protocol_invalid. The private JSON helpers at the
 * end throw IllegalArgumentException for missing or malformed fields, and each entry point catches
 * it to return a failure result.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.common.LogSink
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationQuote
import me.quanebex.colorprism2.creation.api.GenerationQuoteReadiness
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.MessageRole
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.PreviewJobContext
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.ProposalId
import me.quanebex.colorprism2.creation.api.QuoteBlockingIssue
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneBindingId
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.api.WorkspaceMessage
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.creation.core.work.EpochMillisClock
import me.quanebex.colorprism2.photo.api.LocalAssetId
import okhttp3.HttpUrl

/**
 * Implements CreationRemoteGateway. When commandTransport is null, quote creation reports Offline
 * without sending anything. idempotencyKeyFactory is called once per quote request and defaults to
 * a random UUID. clock stamps lastSyncedAtEpochMillis on each decoded workspace.
 */
internal class HttpCreationRemoteGateway(
    private val transport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport? = null,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val clock: EpochMillisClock,
) : CreationRemoteGateway {
    // Requests pages of up to 100 projects and appends each decoded item until a page has no
    // next_cursor. Any failure discards the projects already collected. For example, pages
    // returning cursors "a", then "b", then "a" again end in Unknown instead of looping forever.
    override suspend fun fetchProjects(): RemoteCreationResult<List<ProjectSummary>> {
        val projects = mutableListOf<ProjectSummary>()
        // Every cursor that has been followed is recorded here, so a server that repeats one
        // cannot keep the loop running.
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        while (true) {
            val outcome = try {
                // The first request has no cursor. Later requests carry the cursor from the
                // previous page.
                transport.get(projectListPath(cursor))
            } catch (_: IOException) {
                return RemoteCreationResult.Failure(CreationFailure.Offline)
            }
            if (outcome.status !in 200..299) {
                return RemoteCreationResult.Failure(outcome.toFailure())
            }
            val root = try {
                // kotlinx SerializationException extends IllegalArgumentException, and jsonObject
                // also throws it when the root is not an object. This one catch therefore covers
                // both a malformed body and a non-object body.
                JSON.parseToJsonElement(outcome.body).jsonObject
            } catch (_: IllegalArgumentException) {
                return RemoteCreationResult.Failure(CreationFailure.Unknown(requestId = outcome.requestId))
            }
            val next = try {
                // A single project item that fails toProject fails the whole listing, not just
                // that item.
                requiredArray(root, "items").forEach { projects += it.jsonObject.toProject() }
                root.nullableString("next_cursor")
            } catch (_: IllegalArgumentException) {
                return RemoteCreationResult.Failure(CreationFailure.Unknown(requestId = outcome.requestId))
            }
            // Set.add returns false for a cursor that was already followed, and that case is
            // treated as a protocol error.
            if (next != null && !seenCursors.add(next)) {
                return RemoteCreationResult.Failure(CreationFailure.Unknown(requestId = outcome.requestId))
            }
            if (next == null) {
                return RemoteCreationResult.Success(projects)
            }
            cursor = next
        }
    }

    // Retries the whole snapshot only when the failure is Rejected with code sync_token_expired.
    // Such a failure comes from toFailure on a status that is not 401, 408, 409, 425, 429 or 5xx.
    // With two restarts, at most three snapshots are fetched. Any other failure, and any success,
    // is returned at once.
    override suspend fun fetchWorkspace(projectId: ProjectId): RemoteCreationResult<ProjectWorkspace> {
        var restartsRemaining = WORKSPACE_SNAPSHOT_RESTART_ATTEMPTS
        var result = fetchWorkspaceSnapshot(projectId)
        while (
            result is RemoteCreationResult.Failure &&
            result.reason.let { it is CreationFailure.Rejected && it.code == "sync_token_expired" } &&
            restartsRemaining > 0
        ) {
            restartsRemaining -= 1
            result = fetchWorkspaceSnapshot(projectId)
        }
        return result
    }

    private companion object {
        const val TAG = "CreationWorkspaceSync"
        /**
         * Counts restarts after the first attempt, not total attempts.
         */
        const val WORKSPACE_SNAPSHOT_RESTART_ATTEMPTS = 2
        /**
         * Only these names may appear in the field paths that are logged and returned. Any other
         * collection name is written as "unknown".
         */
        val WORKSPACE_COLLECTIONS = setOf("messages", "assets", "revisions", "versions")
        val JSON = Json { ignoreUnknownKeys = true }
    }

    // Fetches the root snapshot, then pages through messages, assets and revisions in that order,
    // and pages through versions only when the root carries a versions page. Every page must carry
    // the root's revision and sync token. The first failing step is returned as is. Only after all
    // pages have arrived is the ProjectWorkspace assembled.
    private suspend fun fetchWorkspaceSnapshot(
        projectId: ProjectId,
    ): RemoteCreationResult<ProjectWorkspace> {
        // Rejects an empty id or one longer than 128 characters before any network call, and
        // suggests refresh_workspace as the recovery.
        if (projectId.value.isEmpty() || projectId.value.length > 128) {
            return RemoteCreationResult.Failure(
                CreationFailure.Rejected("invalid_request", null, "refresh_workspace"),
            )
        }
        val outcome = try {
            transport.get(path("projects", projectId.value, "workspace"))
        } catch (_: IOException) {
            return RemoteCreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return RemoteCreationResult.Failure(outcome.toFailure())
        return try {
            val root = JSON.parseToJsonElement(outcome.body).jsonObject
            val project = requiredObject(root, "project").toProject()
            val workspaceRevision = root.requiredLong("workspace_revision")
            val syncToken = root.requiredString("sync_token")
            // The linked set keeps the order in which ids first appear and drops repeated
            // client_asset_id values. Upload sessions without that field contribute nothing.
            val retainedUploadAssetIds = linkedSetOf<LocalAssetId>()
            requiredArray(root, "upload_sessions").forEach { session ->
                session.jsonObject.nullableString("client_asset_id")
                    ?.let { retainedUploadAssetIds += LocalAssetId(it) }
            }
            val activeJobs = requiredArray(root, "active_jobs").map { it.jsonObject.toJob() }
            // A missing, null or non-object latest_story_plan_job gives null instead of failing
            // the snapshot, unlike the required fields around it.
            val latestStoryPlanJob = root["latest_story_plan_job"]
                ?.let { it as? JsonObject }
                ?.toJob()
            // When the versions collection is present it is paged in full;
            // otherwise the latest_versions list is used.
            val compactVersions = requiredArray(root, "latest_versions").map { it.jsonObject }
            // The Failure branch returns from fetchWorkspaceSnapshot itself, so messages is only
            // ever bound to a successful item list.
            val messages = when (
                val result = fetchWorkspaceCollectionItems(
                    projectId = projectId,
                    workspaceRevision = workspaceRevision,
                    syncToken = syncToken,
                    collection = "messages",
                    rootPage = requiredObject(root, "messages"),
                    rootRequestId = outcome.requestId,
                )
            ) {
                is RemoteCreationResult.Success -> result.value
                is RemoteCreationResult.Failure -> return result
            }
            val assets = when (
                val result = fetchWorkspaceCollectionItems(
                    projectId = projectId,
                    workspaceRevision = workspaceRevision,
                    syncToken = syncToken,
                    collection = "assets",
                    rootPage = requiredObject(root, "assets"),
                    rootRequestId = outcome.requestId,
                )
            ) {
                is RemoteCreationResult.Success -> result.value
                is RemoteCreationResult.Failure -> return result
            }
            val revisions = when (
                val result = fetchWorkspaceCollectionItems(
                    projectId = projectId,
                    workspaceRevision = workspaceRevision,
                    syncToken = syncToken,
                    collection = "revisions",
                    rootPage = requiredObject(root, "revisions"),
                    rootRequestId = outcome.requestId,
                )
            ) {
                is RemoteCreationResult.Success -> result.value
                is RemoteCreationResult.Failure -> return result
            }
            // When versions is absent or not an object, this is null, and the root's
            // latest_versions items are used without further paging or de-duplication by id.
            val versionsPage = root["versions"] as? JsonObject
            val versions = if (versionsPage == null) {
                compactVersions
            } else when (
                val result = fetchWorkspaceCollectionItems(
                    projectId = projectId,
                    workspaceRevision = workspaceRevision,
                    syncToken = syncToken,
                    collection = "versions",
                    rootPage = versionsPage,
                    rootRequestId = outcome.requestId,
                )
            ) {
                is RemoteCreationResult.Success -> result.value
                is RemoteCreationResult.Failure -> return result
            }
            // now() is read after every page has been fetched, so the sync time reflects the end
            // of the whole paging sequence.
            RemoteCreationResult.Success(
                ProjectWorkspace(
                    project = project,
                    workspaceRevision = workspaceRevision,
                    lastSyncedAtEpochMillis = clock.now(),
                    draft = requiredObject(root, "draft").toDraft(),
                    messages = messages.map { it.toMessage() },
                    assets = assets.map { it.toAsset() },
                    versions = versions.map { it.toVersion() },
                    activeJobs = activeJobs,
                    pendingProposals = requiredArray(root, "pending_proposals").map {
                        it.jsonObject.toProposal()
                    },
                    syncToken = syncToken,
                    localAssetIds = retainedUploadAssetIds.toList(),
                    latestStoryPlanJob = latestStoryPlanJob,
                    revisions = revisions.map { it.toDraft() },
                ),
            )
        } catch (error: IllegalArgumentException) {
            // Any IllegalArgumentException from the root fields or from the item mappers above
            // ends up here. Its message is narrowed to a known field path by
            // workspaceProtocolFailure's default argument.
            workspaceProtocolFailure(
                requestId = outcome.requestId,
                stage = "workspace_decode",
                error = error,
            )
        }
    }

    /**
     * Collects the items of one workspace collection, following next_cursor pages
     * that must match the snapshot's revision, sync token and collection name.
     * Items are de-duplicated by id.
     */
    private suspend fun fetchWorkspaceCollectionItems(
        projectId: ProjectId,
        workspaceRevision: Long,
        syncToken: String,
        collection: String,
        rootPage: JsonObject,
        rootRequestId: String?,
    ): RemoteCreationResult<List<JsonObject>> {
        val items = mutableListOf<JsonObject>()
        val seenCursors = mutableSetOf<String>()
        // The root page is decoded first. If it is malformed, the failure is tied to the
        // snapshot's request id because no page request has been made yet.
        var cursor: String? = try {
            items += requiredArray(rootPage, "items").map { it.jsonObject }
            rootPage.nullableString("next_cursor")
        } catch (error: IllegalArgumentException) {
            return workspaceProtocolFailure(rootRequestId, "workspace_collection_decode", error)
        }
        while (cursor != null) {
            // A cursor that was already followed fails with a field path naming this collection's
            // next_cursor.
            if (!seenCursors.add(cursor)) {
                return workspaceProtocolFailure(
                    requestId = rootRequestId,
                    stage = "workspace_collection_decode",
                    fieldPath = "\$.collections.${safeCollectionName(collection)}.next_cursor",
                )
            }
            // Each page request repeats the snapshot's sync token and collection name, with the
            // cursor and a limit of 100.
            val next = workspacePagePath(projectId, syncToken, collection, cursor!!)
            val outcome = try {
                transport.get(next)
            } catch (_: IOException) {
                return RemoteCreationResult.Failure(CreationFailure.Offline)
            }
            if (outcome.status !in 200..299) return RemoteCreationResult.Failure(outcome.toFailure())
            cursor = try {
                val page = JSON.parseToJsonElement(outcome.body).jsonObject
                // A page must echo the snapshot it belongs to. For example, a snapshot at revision
                // 7 followed by a page reporting revision 8 fails, and that failure carries the
                // page's own request id.
                if (
                    page.requiredLong("workspace_revision") != workspaceRevision ||
                    page.requiredString("sync_token") != syncToken ||
                    page.requiredString("collection") != collection
                ) {
                    return workspaceProtocolFailure(
                        outcome.requestId,
                        "workspace_collection_decode",
                        fieldPath = "\$.collections.${safeCollectionName(collection)}",
                    )
                }
                items += requiredArray(page, "items").map { it.jsonObject }
                page.nullableString("next_cursor")
            } catch (error: IllegalArgumentException) {
                return workspaceProtocolFailure(outcome.requestId, "workspace_collection_decode", error)
            }
        }
        return try {
            // distinctBy keeps the first item seen for each id. An item sent both on the root page
            // and on a later page keeps its earlier copy. An item with no id throws inside
            // distinctBy and fails the whole collection.
            RemoteCreationResult.Success(items.distinctBy { it.requiredString("id") })
        } catch (error: IllegalArgumentException) {
            workspaceProtocolFailure(rootRequestId, "workspace_collection_decode", error)
        }
    }

    // Validates the input, posts one quote command and decodes the returned quote. Unlike the
    // workspace path, decoding problems here become Unknown and are not logged.
    override suspend fun createGenerationQuote(
        projectId: ProjectId,
        expectedRevision: Long,
    ): RemoteCreationResult<GenerationQuote> {
        // A revision below 1 is refused locally with the correct_input recovery action. No command
        // is built or sent.
        if (projectId.value.isEmpty() || projectId.value.length > 128 || expectedRevision < 1L) {
            return RemoteCreationResult.Failure(CreationFailure.Rejected("invalid_request", null, "correct_input"))
        }
        val commands = commandTransport ?: return RemoteCreationResult.Failure(CreationFailure.Offline)
        // The idempotency key comes from the injected factory. The command id below always uses a
        // fresh random UUID, whatever the factory returns.
        val idempotencyKey = idempotencyKeyFactory()
        val outcome = try {
            commands.execute(
                FrozenHttpCommand(
                    id = CreationCommandId("quote-${UUID.randomUUID()}"),
                    method = "POST",
                    relativePath = path("projects", projectId.value, "generation-quotes"),
                    jsonBody = buildJsonObject { put("expected_revision", expectedRevision) }.toString(),
                    idempotencyKey = idempotencyKey,
                ),
            )
        } catch (_: IOException) {
            return RemoteCreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return RemoteCreationResult.Failure(outcome.toFailure())
        return try {
            // The quote fields sit under a top-level "quote" object. A response without that
            // object fails decoding.
            val quote = requiredObject(JSON.parseToJsonElement(outcome.body).jsonObject, "quote")
            val readinessCode = quote.requiredString("readiness")
            val uploadScope = requiredObject(quote, "upload_scope")
            val id = quote.requiredString("id")
            // Readiness codes other than ready and blocked map to UNKNOWN, and the exact code is
            // kept in rawReadiness.
            GenerationQuote(
                id = id,
                projectId = projectId,
                expectedRevision = expectedRevision,
                readiness = when (readinessCode) {
                    "ready" -> GenerationQuoteReadiness.READY
                    "blocked" -> GenerationQuoteReadiness.BLOCKED
                    else -> GenerationQuoteReadiness.UNKNOWN
                },
                rawReadiness = readinessCode,
                blockingIssues = requiredArray(quote, "blocking_issues").map {
                    val issue = it.jsonObject
                    // Each blocking issue requires a code, while its message may be absent.
                    QuoteBlockingIssue(
                        code = issue.requiredString("code"),
                        message = issue.nullableString("message"),
                    )
                },
                sendsMediaToExternalProvider = uploadScope.requiredBoolean("sends_media_to_external_provider"),
                estimatedCostMinor = quote.nullableLong("estimated_cost_minor"),
                maxCostMinor = quote.nullableLong("max_cost_minor"),
                currency = quote.nullableString("currency"),
                expiresAt = quote.requiredString("expires_at"),
                outputSettings = OutputSettingsJsonCodec.decodeSnapshot(
                    audioSettings = quote["audio_settings"],
                    outputSpec = quote["plan_summary"]?.jsonObject?.get("output_spec"),
                ),
            ).let { RemoteCreationResult.Success(it) }
        } catch (_: IllegalArgumentException) {
            // Decoding failures keep the request id of the response so the failed call can still
            // be correlated.
            RemoteCreationResult.Failure(CreationFailure.Unknown(requestId = outcome.requestId))
        }
    }

    // Uses HttpUrl on a placeholder host only to percent-encode the cursor, then returns a
    // relative path and query. For example, cursor "c2" gives "projects?limit=100&cursor=c2".
    // encodedQuery is never null here because limit is always added.
    private fun projectListPath(cursor: String?): String = HttpUrl.Builder()
        .scheme("https")
        .host("localhost")
        .addPathSegment("projects")
        .addQueryParameter("limit", "100")
        .apply { if (cursor != null) addQueryParameter("cursor", cursor) }
        .build()
        .let { url -> "${url.encodedPath.removePrefix("/")}?${requireNotNull(url.encodedQuery)}" }

    // For project "p1", token "t", collection "messages" and cursor "c", this returns
    // "projects/p1/workspace/pages?sync_token=t&collection=messages&cursor=c&limit=100".
    private fun workspacePagePath(
        projectId: ProjectId,
        syncToken: String,
        collection: String,
        cursor: String,
    ): String = HttpUrl.Builder()
        .scheme("https")
        .host("localhost")
        .addPathSegment("projects")
        .addPathSegment(projectId.value)
        .addPathSegment("workspace")
        .addPathSegment("pages")
        .addQueryParameter("sync_token", syncToken)
        .addQueryParameter("collection", collection)
        .addQueryParameter("cursor", cursor)
        .addQueryParameter("limit", "100")
        .build()
        .let { url -> "${url.encodedPath.removePrefix("/")}?${requireNotNull(url.encodedQuery)}" }

    // Each argument is encoded as a single path segment, so a slash inside a project id stays
    // within its segment. For example, ("projects", "p1", "workspace") gives
    // "projects/p1/workspace" without a leading slash.
    private fun path(vararg segments: String): String = HttpUrl.Builder()
        .scheme("https")
        .host("localhost")
        .apply { segments.forEach(::addPathSegment) }
        .build()
        .encodedPath
        .removePrefix("/")

    // An unrecognized deletion_status maps to UNKNOWN and keeps its raw string. A missing or
    // unrecognized origin gives null.
    private fun JsonObject.toProject(): ProjectSummary = ProjectSummary(
        id = ProjectId(requiredString("id")),
        title = requiredString("title"),
        currentRevision = requiredLong("current_revision"),
        selectedVersionId = nullableString("selected_version_id")?.let(::VersionId),
        deletionStatus = when (requiredString("deletion_status")) {
            "active" -> ProjectDeletionStatus.ACTIVE
            "deletion_pending" -> ProjectDeletionStatus.DELETION_PENDING
            "deleted" -> ProjectDeletionStatus.DELETED
            else -> ProjectDeletionStatus.UNKNOWN
        },
        rawDeletionStatus = requiredString("deletion_status"),
        origin = when (nullableString("origin")) {
            "home_idea" -> ProjectOrigin.HOME_IDEA
            "discovery_idea" -> ProjectOrigin.DISCOVERY_IDEA
            "album_selection" -> ProjectOrigin.ALBUM_SELECTION
            "template" -> ProjectOrigin.TEMPLATE
            else -> null
        },
        originId = nullableString("origin_id"),
        updatedAt = nullableString("updated_at"),
    )

    // Many failure details are optional and decode to null when absent. manualReviewRequired and
    // failureRetryable default to false instead. A required id, kind or status that is missing
    // fails the job, and with it the whole snapshot.
    private fun JsonObject.toJob(): CreationJob {
        val kindCode = requiredString("kind")
        // details is null unless error is an object whose details field is also an object, so
        // every field read from details then stays null.
        val details = (this["error"] as? JsonObject)?.get("details") as? JsonObject
        return CreationJob(
            id = JobId(requiredString("id")),
            projectId = nullableString("project_id")?.let(::ProjectId),
            kind = kindCode.toJobKind(),
            rawKind = kindCode,
            status = when (requiredString("status")) {
                "queued" -> CreationJobStatus.QUEUED
                "running" -> CreationJobStatus.RUNNING
                "reconciling" -> CreationJobStatus.RECONCILING
                "cancel_requested" -> CreationJobStatus.CANCEL_REQUESTED
                "succeeded" -> CreationJobStatus.SUCCEEDED
                "failed" -> CreationJobStatus.FAILED
                "canceled" -> CreationJobStatus.CANCELED
                else -> CreationJobStatus.UNKNOWN
            },
            rawStatus = requiredString("status"),
            stage = nullableString("stage"),
            failureCode = (this["error"] as? JsonObject)?.nullableString("code"),
            allowedActions = optionalArray(this, "allowed_actions")
                .mapNotNull { it.jsonPrimitive.contentOrNull?.toJobAction() }
                .toSet(),
            sceneExecutions = optionalArray(this, "scene_executions")
                .map { it.jsonObject.toSceneExecution() },
            retryOfJobId = nullableString("retry_of_job_id")?.let(::JobId),
            providerSubmissionState = nullableString("provider_submission_state"),
            manualReviewRequired = this["manual_review_required"]?.jsonPrimitive?.booleanOrNull ?: false,
            sourceMessageId = (this["context"] as? JsonObject)?.nullableString("message_id")?.let(::MessageId),
            diagnosticId = details?.nullableString("diagnostic_id"),
            failureStage = details?.nullableString("failure_stage"),
            violationCode = details?.nullableString("violation_code"),
            failureFieldPath = details?.nullableString("field_path"),
            repairAttempted = details?.get("repair_attempted")?.jsonPrimitive?.booleanOrNull,
            repairSucceeded = details?.get("repair_succeeded")?.jsonPrimitive?.booleanOrNull,
            failureRetryable = (this["error"] as? JsonObject)?.get("retryable")?.jsonPrimitive?.booleanOrNull ?: false,
            previewContext = (this["context"] as? JsonObject)?.toPreviewContext(kindCode),
            failureRootCauseCode = details?.nullableString("root_cause_code"),
        )
    }

    // A preview context is built only when both the job kind and the context kind are "preview".
    // Once built, all five ids are required, so a preview context missing one of them fails the
    // whole job.
    private fun JsonObject.toPreviewContext(rawKind: String): PreviewJobContext? {
        if (rawKind != "preview" || nullableString("kind") != "preview") return null
        return PreviewJobContext(
            previewId = requiredString("preview_id"),
            quoteId = requiredString("quote_id"),
            sceneId = requiredString("scene_id"),
            revisionId = requiredString("revision_id"),
            clientOperationId = requiredString("client_operation_id"),
        )
    }

    // Both the "canceled" and "cancelled" spellings map to CANCELED. A batch_index or batch_count
    // that is missing or not an integer becomes null.
    private fun JsonObject.toSceneExecution(): SceneExecution = SceneExecution(
        sceneId = SceneId(requiredString("scene_id")),
        status = when (requiredString("status")) {
            "queued" -> SceneExecutionStatus.QUEUED
            "running" -> SceneExecutionStatus.RUNNING
            "succeeded" -> SceneExecutionStatus.SUCCEEDED
            "reused" -> SceneExecutionStatus.REUSED
            "failed" -> SceneExecutionStatus.FAILED
            "canceled", "cancelled" -> SceneExecutionStatus.CANCELED
            else -> SceneExecutionStatus.UNKNOWN
        },
        rawStatus = requiredString("status"),
        artifactId = nullableString("artifact_id"),
        errorCode = nullableString("error_code"),
        sourceSceneId = nullableString("source_scene_id")?.let(::SceneId),
        batchIndex = (this["batch_index"] as? JsonPrimitive)?.intOrNull,
        batchCount = (this["batch_count"] as? JsonPrimitive)?.intOrNull,
    )

    // sha256, duration_ms and kind are required. A version missing any of them fails the snapshot.
    private fun JsonObject.toVersion(): CreationVersion = CreationVersion(
        id = VersionId(requiredString("id")),
        projectId = ProjectId(requiredString("project_id")),
        sourceJobId = nullableString("source_job_id")?.let(::JobId),
        sha256 = requiredString("sha256"),
        durationMs = requiredLong("duration_ms"),
        kind = requiredString("kind"),
        sourceVersionId = nullableString("source_version_id")?.let(::VersionId),
        outputSettings = OutputSettingsJsonCodec.decodeSnapshot(
            audioSettings = this["audio_settings"],
            outputSpec = this["output_spec"],
        ),
    )

    // references must be present as an array, even when it is empty. An unrecognized role maps to
    // UNKNOWN and keeps rawRole.
    private fun JsonObject.toMessage(): WorkspaceMessage = WorkspaceMessage(
        id = MessageId(requiredString("id")),
        role = when (requiredString("role")) {
            "user" -> MessageRole.USER
            "assistant" -> MessageRole.ASSISTANT
            "system" -> MessageRole.SYSTEM
            else -> MessageRole.UNKNOWN
        },
        rawRole = requiredString("role"),
        content = requiredString("content"),
        references = requiredArray(this, "references").map { it.jsonObject.toReference() },
        clientOperationId = nullableString("client_operation_id")?.let(::ClientOperationId),
        createdAt = requiredString("created_at"),
    )

    // Each known reference type requires its own id field. For example, a "scene" reference needs
    // both scene_id and a numeric revision.
    private fun JsonObject.toReference(): MessageReference {
        val code = requiredString("type")
        return when (code) {
            "asset" -> MessageReference.Asset(ProjectAssetId(requiredString("asset_id")))
            "scene" -> MessageReference.Scene(
                sceneId = SceneId(requiredString("scene_id")),
                revision = requiredLong("revision"),
            )
            "version" -> MessageReference.Version(VersionId(requiredString("version_id")))
            "message" -> MessageReference.Message(MessageId(requiredString("message_id")))
            // Unknown reference types fall back to id, then scene_id, then the type code itself.
            else -> MessageReference.Unknown(
                rawType = code,
                stableTargetId = nullableString("id") ?: nullableString("scene_id") ?: code,
            )
        }
    }

    // Scenes are ordered by position, and ties are broken by id. For example, scenes (2,"b"),
    // (1,"c"), (1,"a") come out as (1,"a"), (1,"c"), (2,"b").
    private fun JsonObject.toDraft(): DraftRevision = DraftRevision(
        id = requiredString("id"),
        revision = requiredLong("revision"),
        storyDirection = requiredString("story_direction"),
        parentRevisionId = nullableString("parent_revision_id"),
        scenes = requiredArray(this, "scenes")
            .map { it.jsonObject.toScene() }
            .sortedWith(compareBy<DraftScene> { it.position }.thenBy { it.id.value }),
        outputSettings = OutputSettingsJsonCodec.decode(this["output_settings"]),
        creativeBlueprint = CreativeBlueprintJsonCodec.decodeBlueprint(this["creative_blueprint"]),
    )

    // Decodes one scene and reconciles its provider input mode with its generation mode, so the
    // typed mode and the raw wire value describe the same choice.
    private fun JsonObject.toScene(): DraftScene {
        val sourceModeCode = requiredString("source_mode")
        val nativeGenerationModeCode = requiredString("generation_mode")
        var wireProviderInputMode = nullableString("provider_input_mode")
        // This mapping receives the wire value as sent, before the default below is filled in.
        val providerInputMode = wireProviderInputMode.toSceneProviderInputMode(nativeGenerationModeCode)
        // When provider_input_mode is absent and the generation mode is IMAGE_TO_VIDEO, the raw
        // value becomes the I2V_FIRST_FRAME wire value. Otherwise an absent value stays null.
        wireProviderInputMode = wireProviderInputMode
            ?: nativeGenerationModeCode.takeIf { it == "IMAGE_TO_VIDEO" }
                ?.let { SceneProviderInputMode.I2V_FIRST_FRAME.wireValue }
        return DraftScene(
            id = SceneId(requiredString("id")),
            position = requiredInt("position"),
            title = requiredString("title"),
            description = nullableString("description") ?: "",
            narration = nullableString("narration") ?: "",
            targetDurationMillis = requiredLong("target_duration_ms"),
            sourceMode = when (sourceModeCode) {
                "KEEP_ORIGINAL" -> SceneSourceMode.KEEP_ORIGINAL
                "GENERATION_REFERENCE" -> SceneSourceMode.GENERATION_REFERENCE
                else -> SceneSourceMode.UNKNOWN
            },
            rawSourceMode = sourceModeCode,
            generationMode = when (nativeGenerationModeCode) {
                "NONE" -> SceneGenerationMode.NONE
                "REFERENCE_IMAGE" -> SceneGenerationMode.REFERENCE_IMAGE
                "IMAGE_TO_VIDEO" -> SceneGenerationMode.IMAGE_TO_VIDEO
                else -> SceneGenerationMode.UNKNOWN
            },
            rawGenerationMode = nativeGenerationModeCode,
            bindings = requiredArray(this, "bindings").map { it.jsonObject.toBinding() }
                .sortedWith(compareBy<SceneBinding> { it.position }.thenBy { it.id.value }),
            providerInputMode = providerInputMode,
            rawProviderInputMode = wireProviderInputMode,
            motionPrompt = nullableString("motion_prompt"),
            previewAdoptionId = nullableString("preview_adoption_id"),
            selectedStillCandidateId = nullableString("selected_still_candidate_id"),
            selectedClipCandidateId = nullableString("selected_clip_candidate_id"),
            directorIntent = CreativeBlueprintJsonCodec.decodeDirectorIntent(this["director_intent"]),
            userLockedFields = optionalStringSet(this, "user_locked_fields"),
        )
    }

    // Maps a wire value to a provider input mode. An absent value with IMAGE_TO_VIDEO gives
    // I2V_FIRST_FRAME, and an absent value with any other generation mode, such as "NONE", gives
    // null. A value matching a known wire value gives that mode, and any other string gives
    // UNKNOWN.
    private fun String?.toSceneProviderInputMode(
        generationModeCode: String,
    ): SceneProviderInputMode? = when {
        this == null && generationModeCode == "IMAGE_TO_VIDEO" ->
            SceneProviderInputMode.I2V_FIRST_FRAME
        this == null -> null
        this == SceneProviderInputMode.I2V_FIRST_FRAME.wireValue ->
            SceneProviderInputMode.I2V_FIRST_FRAME
        this == SceneProviderInputMode.R2VA_REFERENCE_IMAGES.wireValue ->
            SceneProviderInputMode.R2VA_REFERENCE_IMAGES
        else -> SceneProviderInputMode.UNKNOWN
    }

    /**
     * Field names are kept as raw strings, so names this client does not know
     * are preserved. A missing array yields an empty set; non-string members are rejected.
     */
    private fun optionalStringSet(container: JsonObject, name: String): Set<String> {
        val value = container[name] ?: return emptySet()
        // A field that is present but not an array, including JSON null, fails. The message
        // contains the field name, which safeWorkspaceFieldPath matches for user_locked_fields.
        val array = value as? JsonArray ?: throw IllegalArgumentException("Invalid $name")
        return array.map { item ->
            val primitive = item as? JsonPrimitive ?: throw IllegalArgumentException("Invalid $name member")
            // Numbers and booleans are refused even though their content could be read as text.
            if (!primitive.isString) throw IllegalArgumentException("Invalid $name member")
            primitive.content
        }.toSet()
    }

    // in_ms and out_ms are optional. user_locked goes through the strict optionalBoolean and
    // defaults to false when absent.
    private fun JsonObject.toBinding(): SceneBinding = SceneBinding(
        id = SceneBindingId(requiredString("id")),
        assetId = ProjectAssetId(requiredString("asset_id")),
        role = requiredString("role"),
        position = requiredInt("position"),
        sourceInMillis = nullableLong("in_ms"),
        sourceOutMillis = nullableLong("out_ms"),
        userLocked = optionalBoolean(this, "user_locked", false),
    )

    // Unrecognized media_type and ingest_status values map to UNKNOWN and keep their raw strings.
    // Width, height, duration and audio are null when absent or null.
    private fun JsonObject.toAsset(): ProjectAsset = ProjectAsset(
        id = ProjectAssetId(requiredString("id")),
        mediaType = when (requiredString("media_type")) {
            "image" -> ProjectAssetMediaType.IMAGE
            "video" -> ProjectAssetMediaType.VIDEO
            else -> ProjectAssetMediaType.UNKNOWN
        },
        rawMediaType = requiredString("media_type"),
        ingestStatus = when (requiredString("ingest_status")) {
            "pending" -> ProjectAssetIngestStatus.PENDING
            "processing" -> ProjectAssetIngestStatus.PROCESSING
            "ready" -> ProjectAssetIngestStatus.READY
            "failed" -> ProjectAssetIngestStatus.FAILED
            else -> ProjectAssetIngestStatus.UNKNOWN
        },
        rawIngestStatus = requiredString("ingest_status"),
        mimeType = requiredString("mime_type"),
        width = nullableInt("width"),
        height = nullableInt("height"),
        durationMillis = nullableLong("duration_ms"),
        hasAudio = nullableBoolean("has_audio"),
    )

    // Only the type of each operation is kept. Every operation must still carry one, and a missing
    // reason becomes an empty string.
    private fun JsonObject.toProposal(): PendingProposal = PendingProposal(
        id = ProposalId(requiredString("id")),
        kind = requiredString("kind"),
        baseRevision = requiredLong("base_revision"),
        reason = nullableString("reason") ?: "",
        operationTypes = requiredArray(this, "operations").map { it.jsonObject.requiredString("type") },
        rawStatus = requiredString("status"),
    )

    // Kinds not listed map to UNKNOWN. The raw kind is kept separately in CreationJob.rawKind.
    private fun String.toJobKind(): CreationJobKind = when (this) {
        "story_plan" -> CreationJobKind.STORY_PLAN
        "critique" -> CreationJobKind.CRITIQUE
        "version_edit" -> CreationJobKind.VERSION_EDIT
        "preview" -> CreationJobKind.PREVIEW
        "story_video" -> CreationJobKind.STORY_VIDEO
        "media_ingest" -> CreationJobKind.MEDIA_INGEST
        "asset_understanding" -> CreationJobKind.ASSET_UNDERSTANDING
        else -> CreationJobKind.UNKNOWN
    }

    // Actions not listed map to UNKNOWN.
    private fun String.toJobAction(): CreationJobAction = when (this) {
        "cancel" -> CreationJobAction.CANCEL
        "resume" -> CreationJobAction.RESUME
        "view_result" -> CreationJobAction.VIEW_RESULT
        "retry" -> CreationJobAction.RETRY
        "recovery_quote" -> CreationJobAction.RECOVERY_QUOTE
        else -> CreationJobAction.UNKNOWN
    }

    // runCatching turns an unparsable body, or an error field that is not an object, into a null
    // error, so classification falls back to the status alone. A request_id in the body takes
    // precedence over the transport's.
    private fun HttpOutcome.toFailure(): CreationFailure {
        val error = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        // Without an error code in the body the code falls back to "http_<status>".
        val code = error?.nullableString("code") ?: "http_$status"
        val requestId = error?.nullableString("request_id") ?: requestId
        val recoveryAction = error?.nullableString("user_action")
        return when {
            // identity_revoked is checked before the generic 401 case, so a revoked identity is
            // not reported as a simple sign-in prompt.
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, requestId)
            // Timeouts, too-early responses, rate limiting and server errors all map to Offline,
            // whatever their code. For example, 503 maps to Offline, while 400 with no body maps
            // to Rejected("http_400", transport request id, null).
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, requestId, recoveryAction)
        }
    }

    // Logs only the stage, the field path and whether a request id exists, never the id or the
    // exception message. It returns a Rejected failure with code workspace_protocol_invalid and
    // the refresh_workspace action.
    private fun <T> workspaceProtocolFailure(
        requestId: String?,
        stage: String,
        error: IllegalArgumentException? = null,
        fieldPath: String? = safeWorkspaceFieldPath(error),
    ): RemoteCreationResult<T> {
        LogSink.w(
            TAG,
            "workspace_protocol_invalid stage=$stage field_path=$fieldPath " +
                "request_id_present=${requestId != null}",
        )
        return RemoteCreationResult.Failure(
            CreationFailure.Rejected(
                code = "workspace_protocol_invalid",
                requestId = requestId,
                userAction = "refresh_workspace",
                failureStage = stage,
                fieldPath = fieldPath,
            ),
        )
    }

    // The user_locked_fields check comes first because "user_locked" is a substring of it. Every
    // other message gives the root path "$".
    private fun safeWorkspaceFieldPath(error: IllegalArgumentException?): String = when {
        error?.message?.contains("user_locked_fields") == true ->
            "\$.draft.scenes[].user_locked_fields"
        error?.message?.contains("user_locked") == true ->
            "\$.draft.scenes[].bindings[].user_locked"
        else -> "\$"
    }

    // Keeps collection names in logs and field paths limited to the known set.
    private fun safeCollectionName(name: String): String =
        name.takeIf { it in WORKSPACE_COLLECTIONS } ?: "unknown"

    // An empty string counts as missing, and so do an absent field and JSON null. A non-primitive
    // value throws from jsonPrimitive.
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("Missing $name")

    // An absent field or JSON null gives null. A number gives its text, so 42 is returned as "42".
    private fun JsonObject.nullableString(name: String): String? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

    // A value that cannot be read as a Long, including JSON null, throws a NumberFormatException,
    // which is itself an IllegalArgumentException.
    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.long ?: throw IllegalArgumentException("Missing $name")

    // A value outside the Int range, such as 3000000000, gives null from intOrNull and is reported
    // as missing.
    private fun JsonObject.requiredInt(name: String): Int =
        this[name]?.jsonPrimitive?.intOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.nullableInt(name: String): Int? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.intOrNull

    private fun JsonObject.nullableLong(name: String): Long? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.longOrNull

    private fun JsonObject.nullableBoolean(name: String): Boolean? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.booleanOrNull

    // booleanOrNull reads the primitive's content, so unlike optionalBoolean this does not check
    // whether the value was quoted.
    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun requiredArray(container: JsonObject, name: String): JsonArray =
        container[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")

    // A missing field, or one that is not an array, quietly becomes an empty array instead of an
    // error.
    private fun optionalArray(container: JsonObject, name: String): JsonArray =
        container[name] as? JsonArray ?: JsonArray(emptyList())

    private fun optionalBoolean(container: JsonObject, name: String, default: Boolean): Boolean {
        // Only an absent field takes the default. JSON null is a primitive that is not a string
        // and has no boolean value, so it throws below.
        val value = container[name] ?: return default
        val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException("Invalid $name")
        // Refuses quoted values such as "true", which booleanOrNull would otherwise accept.
        if (primitive.isString) throw IllegalArgumentException("Invalid $name")
        return primitive.booleanOrNull ?: throw IllegalArgumentException("Invalid $name")
    }

    // A missing field, or one that is not an object, including JSON null, throws with the field
    // name in the message.
    private fun requiredObject(container: JsonObject, name: String): JsonObject =
        container[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

}
