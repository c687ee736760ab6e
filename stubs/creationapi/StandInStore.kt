// Part of the stand-in for the creation API server (see CreationApiStandIn.kt): its state in
// memory and what each endpoint does with it. A project holds the messages it was sent; planning
// turns a message's words into storyboard scenes; previews, candidates and versions are made from
// the scenes; every job moves one step (queued, running, succeeded) each time it is polled, and
// notifications record how jobs ended. The story catalog, curated ideas and BGM tracks are the
// server's own small catalog, built at start from a few theme words (the curated ideas also at a
// few moments, more than one page of them).
package me.quanebex.colorprism2.stubs.creationapi

import java.io.OutputStream
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class StandInStore(private val baseUrl: String) {
    val identity = StandInIdentity()
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    private var counter = 0L

    private val projects = LinkedHashMap<String, Project>()
    private val jobs = LinkedHashMap<String, Job>()
    private val versions = LinkedHashMap<String, Version>()
    private val assets = LinkedHashMap<String, Asset>()
    private val ideas = LinkedHashMap<String, Idea>()
    private val stories = LinkedHashMap<String, Story>()
    private val sessions = LinkedHashMap<String, CreationSession>()
    private val uploads = LinkedHashMap<String, UploadSession>()
    private val grants = LinkedHashMap<String, JsonObject>()
    private val quotes = LinkedHashMap<String, Quote>()
    private val previews = LinkedHashMap<String, Preview>()
    private val candidates = LinkedHashMap<String, Candidate>()
    private val notifications = mutableListOf<Notification>()
    private val cutRevisions = LinkedHashMap<String, MutableList<CutRevision>>()
    private val critiques = LinkedHashMap<String, Job>()
    private val planningRuns = LinkedHashMap<String, PlanningRun>()
    private val tagging = TaggingState()
    private val analyses = LinkedHashMap<String, JsonObject>()
    private val modelProfiles = linkedMapOf(
        "director" to ModelProfile("director", "${baseUrl}providers/director/", "stand-in-director"),
        "video" to ModelProfile("video", "${baseUrl}providers/video/", "stand-in-video"),
    )
    private val bgmTracks: List<JsonObject>

    init {
        // The server's own catalog: stories with a few cards each, one curated idea per story,
        // and a licensed BGM track per theme.
        val themes = listOf("海边的周末" to 4, "城市夜色" to 3, "家人的午后" to 5)
        themes.forEachIndexed { index, (title, cardCount) ->
            val storyId = "story-${index + 1}"
            stories[storyId] = Story(storyId, title, (1..cardCount).map { "card-$it" to "$title $it.jpg" })
            val ideaId = nextId("idea")
            ideas[ideaId] = Idea(ideaId, "curated", title, "用 $cardCount 个画面讲述「$title」", "精选主题").apply {
                questionSet = emptyList()
            }
        }
        // More curated ideas than one page of the list (20): each theme again at another moment.
        listOf("清晨", "正午", "黄昏", "深夜", "雨天", "雪天", "节日").forEach { moment ->
            themes.forEach { (title, cardCount) ->
                val ideaId = nextId("idea")
                ideas[ideaId] = Idea(ideaId, "curated", "$moment·$title", "用 $cardCount 个画面讲述「$moment·$title」", "精选主题").apply {
                    questionSet = emptyList()
                }
            }
        }
        bgmTracks = themes.mapIndexed { index, (title, _) ->
            obj("bgm_id" to "bgm-${index + 1}", "title" to "$title 配乐", "source" to "licensed_catalog",
                "license_ref" to "stand-in-license-${index + 1}", "duration_ms" to 30_000L + index * 15_000L,
                "available" to true)
        }
    }

    private fun nextId(prefix: String) = "$prefix-${++counter}"
    private fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun expiry(minutes: Long = 15): Instant = Instant.now().plus(minutes, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)

    private fun project(id: String) = projects[id] ?: throw ApiError(404, "project_not_found", "No such project")
    private fun job(id: String) = jobs[id] ?: throw ApiError(404, "job_not_found", "No such job")
    private fun version(id: String) = versions[id] ?: throw ApiError(404, "version_not_found", "No such version")
    private fun session(id: String) = sessions[id] ?: throw ApiError(404, "creation_session_not_found", "No such creation session")
    private fun upload(id: String) = uploads[id] ?: throw ApiError(404, "upload_session_not_found", "No such upload session")
    private fun ideaOf(id: String) = ideas[id] ?: throw ApiError(404, "idea_not_found", "No such idea")
    private fun story(id: String) = stories[id] ?: throw ApiError(404, "story_not_found", "No such story")

    private fun quote(id: String, purpose: String): Quote {
        val quote = quotes[id] ?: throw ApiError(404, "quote_not_found", "No such quote")
        if (quote.purpose != purpose) throw ApiError(409, "quote_mismatch", "The quote is for something else")
        if (quote.expiresAt.isBefore(Instant.now())) throw ApiError(409, "quote_expired", "The quote expired", "request_new_quote")
        return quote
    }

    private fun checkRevision(project: Project, expected: Long) {
        if (expected != project.draft.revision) {
            throw ApiError(409, "revision_conflict", "The draft is at revision ${project.draft.revision}", "refresh_workspace")
        }
    }

    private fun touch(project: Project) {
        project.workspaceRevision++
        project.updatedAt = now()
    }

    private fun commitDraft(project: Project, scenes: List<Scene>, storyDirection: String = project.draft.storyDirection,
                            outputSettings: JsonElement? = project.draft.outputSettings): Draft {
        val current = project.draft
        val draft = Draft(nextId("rev"), current.revision + 1, storyDirection, current.id,
            scenes.mapIndexed { index, scene -> scene.copy(position = index) }, outputSettings)
        project.revisions += draft
        touch(project)
        return draft
    }

    /** A URL under /media that works without a bearer token until it expires. */
    private fun signedUrl(kind: String, file: String, expiresAt: Instant): String {
        val expires = expiresAt.epochSecond
        val signature = StandInMedia.hmacHex(secret, "$kind/$file|$expires")
        return "${baseUrl}media/$kind/$file?expires=$expires&sig=$signature"
    }

    // ---------------------------------------------------------------- jobs

    private fun newJob(kind: String, projectId: String?, sessionId: String? = null, context: JsonObject? = null,
                       retryOf: String? = null, sceneIds: List<String> = emptyList(), onSucceeded: () -> Unit = {}): Job {
        val job = Job(nextId("job"), kind, projectId, sessionId, context, retryOf, sceneIds)
        job.onSucceeded = onSucceeded
        jobs[job.id] = job
        projectId?.let { projects[it]?.jobIds?.add(job.id); projects[it]?.let(::touch) }
        sessionId?.let { sessions[it]?.jobIds?.add(job.id) }
        return job
    }

    /** One poll's worth of progress: queued to running, running to succeeded (or canceled). */
    fun advance(job: Job) {
        if (job.kind == "story_plan") {
            planningRuns.values.firstOrNull { it.job === job }?.let { advancePlanning(it); return }
        }
        when (job.status) {
            "queued" -> { job.status = "running"; job.stage = "running" }
            "running" -> if (job.failsWhenRun) {
                job.status = "failed"; job.stage = "failed"; job.errorCode = "provider_failed"
                finished(job)
            } else {
                job.status = "succeeded"; job.stage = "completed"
                job.onSucceeded()
                finished(job)
            }
            "cancel_requested" -> { job.status = "canceled"; job.stage = "canceled"; finished(job) }
        }
        job.projectId?.let { projects[it]?.let(::touch) }
    }

    fun advanceAllJobs() = jobs.values.filter { it.active }.forEach(::advance)

    fun deleteProject(id: String) { projects.remove(id) }

    /** Test hook: whether the capabilities offer idea generation. */
    var ideaGeneration = true

    /** Test hook: the next story video job fails, so that the app's recovery can retry it. */
    var failNextStoryVideo = false

    private fun finished(job: Job) {
        val projectId = job.projectId ?: return
        if (job.kind in setOf("story_plan", "media_ingest")) return
        val type = when (job.status) {
            "succeeded" -> "job_succeeded"
            "canceled" -> "job_canceled"
            else -> "job_failed"
        }
        val versionId = versions.values.lastOrNull { it.sourceJobId == job.id }?.id
        notifications += Notification(nextId("ntf"), type, projectId, versionId, job.id, now())
    }

    // ---------------------------------------------------------------- capabilities, projects, workspace

    fun capabilities(requestId: String): JsonObject = obj(
        "request_id" to requestId, "contract_version" to "1.0",
        "minimum_supported_client_contract_version" to "1.0", "upgrade_required" to false, "upgrade_url" to null,
        "limits" to obj(
            "max_project_assets" to 70, "max_scene_bindings" to 5, "min_scenes" to 1, "max_scenes" to 20,
            "max_image_bytes" to 26_214_400, "max_video_bytes" to 209_715_200, "max_video_duration_ms" to 60_000,
            "max_project_source_bytes" to 2_147_483_647L, "min_story_duration_ms" to 1_000,
            "max_story_duration_ms" to 600_000, "max_message_chars" to 4_000,
            "max_active_video_jobs_per_owner" to 3, "max_active_video_jobs_per_project" to 1,
            "daily_provider_create_limit" to 50,
            "allowed_mime_types" to listOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif", "video/mp4", "video/quicktime"),
        ),
        "output_spec" to OUTPUT_SPEC,
        "features" to obj(
            "asset_understanding" to true, "idea_generation" to ideaGeneration, "story_video" to true, "version_edit" to true,
            "bgm" to true, "image_preview" to true, "version_critique" to true, "compact_album_story" to false,
        ),
    )

    fun listProjects(call: Call): JsonObject =
        page(projects.values.map { it.json() }, call.query["cursor"], call.query["limit"])

    private fun page(items: List<JsonObject>, cursor: String?, limit: String?): JsonObject {
        val size = limit?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val start = cursor?.let { it.removePrefix("c").toIntOrNull() ?: throw ApiError(400, "invalid_cursor", "Bad cursor") } ?: 0
        val end = minOf(items.size, start + size)
        return obj("items" to items.subList(minOf(start, items.size), end), "next_cursor" to if (end < items.size) "c$end" else null)
    }

    fun createProject(call: Call): JsonObject {
        val body = call.body
        val origin = body.str("origin")
        val title = body.str("title").trim().also {
            if (it.isEmpty() || it.length > 120) throw ApiError(400, "invalid_title", "The title must have 1 to 120 characters")
        }
        val sessionId = body.optStr("creation_session_id")
        val session = sessionId?.let(::session)
        if (origin in setOf("album_selection", "discovery_idea") && session == null) {
            throw ApiError(400, "creation_session_required", "This origin needs a creation session")
        }
        if (session != null) {
            if (session.status != "open") throw ApiError(409, "creation_session_closed", "The session is ${session.status}")
            if (body.optLong("expected_creation_session_version") != session.version) {
                throw ApiError(409, "creation_session_version_conflict", "The session changed", "refresh")
            }
        }
        val ideaId = body.optStr("idea_id") ?: session?.selectedIdeaId
        val idea = ideaId?.let { ideas[it] }
        val project = Project(nextId("prj"), title, origin, body.optStr("origin_id") ?: sessionId ?: ideaId, ideaId)
        project.updatedAt = now()
        if (session != null) {
            project.assetIds += uploads.values.filter { it.scopeId == session.id && it.assetId != null &&
                (session.selectedClientAssetIds.isEmpty() || it.clientAssetId in session.selectedClientAssetIds) }
                .mapNotNull { it.assetId }
            session.status = "consumed"
            session.consumedByProjectId = project.id
        }
        project.revisions += Draft(nextId("rev"), 1, idea?.summary ?: title, null, emptyList())
        projects[project.id] = project
        return obj("project" to project.json())
    }

    fun workspace(call: Call): JsonObject {
        val project = project(call.p("p"))
        project.jobIds.mapNotNull(jobs::get).filter { it.active }.forEach(::advance)
        val collections = collections(project)
        fun firstPage(name: String): JsonObject = collections.getValue(name).let { items ->
            obj("items" to items.take(PAGE), "next_cursor" to if (items.size > PAGE) "c$PAGE" else null)
        }
        val projectJobs = project.jobIds.mapNotNull(jobs::get)
        return obj(
            "project" to project.json(),
            "workspace_revision" to project.workspaceRevision,
            "sync_token" to syncToken(project),
            "upload_sessions" to uploads.values.filter { it.scopeType == "project" && it.scopeId == project.id && it.status != "ready" }
                .map { obj("id" to it.id, "client_asset_id" to it.clientAssetId, "status" to it.status) },
            // A failed or canceled video job stays listed until it is retried: the app recovers it from here.
            "active_jobs" to projectJobs.filter { job ->
                job.active || job.kind == "story_video" && job.status in setOf("failed", "canceled") &&
                    projectJobs.none { it.retryOfJobId == job.id }
            }.map { it.json() },
            "latest_story_plan_job" to projectJobs.lastOrNull { it.kind == "story_plan" }?.json(),
            "latest_versions" to project.versionIds.takeLast(5).mapNotNull(versions::get).map { it.json() },
            "messages" to firstPage("messages"),
            "assets" to firstPage("assets"),
            "revisions" to firstPage("revisions"),
            "versions" to firstPage("versions"),
            "draft" to project.draft.json(),
            "pending_proposals" to project.proposals.filter { it.status == "pending" }.map { it.json() },
        )
    }

    private fun syncToken(project: Project) = "sync-${project.id}-${project.workspaceRevision}"

    private fun collections(project: Project): Map<String, List<JsonObject>> = mapOf(
        "messages" to project.messages.toList(),
        "assets" to project.assetIds.mapNotNull(assets::get).map { it.json() },
        "revisions" to project.revisions.map { it.json() },
        "versions" to project.versionIds.mapNotNull(versions::get).map { it.json() },
    )

    fun workspacePage(call: Call): JsonObject {
        val project = project(call.p("p"))
        val token = call.query["sync_token"]
        if (token != syncToken(project)) {
            throw ApiError(410, "sync_token_expired", "The workspace changed since this snapshot", "refresh_workspace")
        }
        val name = call.query["collection"].orEmpty()
        val items = collections(project)[name] ?: throw ApiError(400, "invalid_collection", "Unknown collection")
        val page = page(items, call.query["cursor"], call.query["limit"])
        return JsonObject(page + mapOf("workspace_revision" to j(project.workspaceRevision),
            "sync_token" to j(token), "collection" to j(name)))
    }

    // ---------------------------------------------------------------- planning

    private inner class PlanningRun(
        val project: Project,
        val operationId: String,
        val job: Job,
        val text: String,
        val targetSceneCount: Int?,
        val allowOverride: Boolean,
    ) {
        val events = mutableListOf<JsonObject>()
        var stage = 0
        val done: Boolean get() = stage >= 3

        fun event(type: String, vararg fields: Pair<String, Any?>) {
            val sequence = events.size + 1L
            events += JsonObject(obj("sequence" to sequence, "event_id" to "${job.id}-$sequence", "schema_version" to 1,
                "client_operation_id" to operationId, "type" to type, "created_at" to now()) + obj(*fields))
        }
    }

    private fun startPlanning(project: Project, operationId: String, text: String, targetSceneCount: Int?,
                              allowOverride: Boolean, messageId: String?): Job {
        if (planningRuns.values.any { it.project === project && !it.done }) {
            throw ApiError(409, "planning_in_progress", "The director is still planning", "wait")
        }
        val job = newJob("story_plan", project.id)
        job.contextMessageId = messageId
        planningRuns["${project.id}|$operationId"] = PlanningRun(project, operationId, job, text, targetSceneCount, allowOverride)
        return job
    }

    private fun advancePlanning(run: PlanningRun) {
        val job = run.job
        when (run.stage) {
            0 -> {
                job.status = "running"; job.stage = "understanding"
                run.event("phase", "phase" to "received")
                run.event("phase", "phase" to "understanding")
            }
            1 -> {
                job.stage = "planning"
                run.event("phase", "phase" to "planning")
                run.event("tool_started", "activity_id" to "${job.id}-storyboard", "activity_code" to "storyboard", "activity_status" to "running")
                clauses(run.text).take(run.targetSceneCount ?: MAX_SCENES).forEachIndexed { index, clause ->
                    run.event("assistant_delta", "delta" to "第${index + 1}镜：${clause.take(20)}\n")
                }
            }
            else -> {
                val project = run.project
                val scenes = planScenes(project, run.text, run.targetSceneCount)
                val locked = project.draft.scenes.any { it.userLockedFields.isNotEmpty() }
                val reply: String
                if (locked && !run.allowOverride) {
                    val proposal = Proposal(nextId("prop"), project.id, project.draft.revision,
                        "有镜头被你改过，新的分镜作为提议等你确认", scenes, run.text.take(200),
                        project.draft.scenes.map { "delete_scene" } + scenes.map { "insert_scene" })
                    project.proposals += proposal
                    touch(project)
                    reply = "我按你的话拟了 ${scenes.size} 个镜头；因为你改过部分镜头，这次先作为提议，确认后再替换。"
                    run.event("proposal_created", "workspace_revision" to project.workspaceRevision)
                } else {
                    commitDraft(project, scenes, storyDirection = run.text.take(200).ifBlank { project.title })
                    reply = "分镜已更新：共 ${scenes.size} 个镜头，" + scenes.joinToString("；") { it.title }
                    run.event("workspace_committed", "workspace_revision" to project.workspaceRevision)
                }
                val messageId = nextId("msg")
                project.messages += obj("id" to messageId, "role" to "assistant", "content" to reply, "references" to emptyList<Any>(),
                    "client_operation_id" to if (job.contextMessageId == null) run.operationId else null, "created_at" to now())
                if (job.contextMessageId == null) job.contextMessageId = messageId
                job.status = "succeeded"; job.stage = "completed"
                touch(project)
                run.event("tool_completed", "activity_id" to "${job.id}-storyboard", "activity_code" to "storyboard", "activity_status" to "succeeded")
                run.event("assistant_completed", "content" to reply, "message_id" to messageId)
                run.event("completed", "phase" to "completed", "workspace_revision" to project.workspaceRevision, "message_id" to messageId)
            }
        }
        run.stage++
    }

    /** The words of a message cut into the clauses that become scenes. */
    private fun clauses(text: String): List<String> =
        text.split(Regex("[。！？!?；;，,、\\n]+|\\.\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

    private fun planScenes(project: Project, text: String, targetSceneCount: Int?): List<Scene> {
        var parts = clauses(text).ifEmpty { listOf(project.title) }
        val count = (targetSceneCount ?: parts.size).coerceIn(1, MAX_SCENES)
        while (parts.size < count) parts = parts + parts.map { "$it（续）" }
        val readyAssets = project.assetIds.mapNotNull(assets::get)
        return parts.take(count).mapIndexed { index, clause ->
            val asset = readyAssets.getOrNull(index % maxOf(readyAssets.size, 1))
            val isVideo = asset?.mediaType == "video"
            Scene(
                id = nextId("scn"), position = index, title = clause.take(20), description = clause,
                narration = clause, targetDurationMs = (clause.length * 400L).coerceIn(2_000, 8_000),
                sourceMode = if (asset == null || isVideo) "KEEP_ORIGINAL" else "GENERATION_REFERENCE",
                generationMode = if (asset == null || isVideo) "NONE" else "IMAGE_TO_VIDEO",
                bindings = listOfNotNull(asset?.let { Binding(nextId("bnd"), it.id, "primary_visual", 0) }),
                motionPrompt = if (asset != null && !isVideo) "缓慢推近：$clause" else null,
            )
        }
    }

    fun initialStoryPlan(call: Call): JsonObject {
        val project = project(call.p("p"))
        checkRevision(project, call.body.long("expected_revision"))
        val target = call.body.optLong("target_scene_count")?.toInt()
        val idea = project.ideaId?.let { ideas[it] }
        val text = listOfNotNull(project.title, idea?.summary).joinToString("。")
        val job = startPlanning(project, call.body.str("client_operation_id"), text, target ?: 3, true, null)
        return obj("job" to job.json())
    }

    fun sendMessage(call: Call): JsonObject {
        val project = project(call.p("p"))
        val body = call.body
        checkRevision(project, body.long("expected_revision"))
        val content = body.optStr("content").orEmpty()
        val references = body.objects("references")
        if (content.length > 4_000 || references.size > 10) throw ApiError(400, "message_too_long", "The message is too long", "correct_input")
        val referenced = references.mapNotNull { ref ->
            when (ref.optStr("type")) {
                "scene" -> project.draft.scenes.firstOrNull { it.id == ref.optStr("scene_id") }?.title
                "asset" -> assets[ref.optStr("asset_id")]?.fileName
                else -> null
            }
        }
        val messageId = nextId("msg")
        val operationId = body.str("client_operation_id")
        val message = obj("id" to messageId, "role" to "user", "content" to content.ifBlank { referenced.joinToString("，").ifBlank { "（引用）" } },
            "references" to references, "client_operation_id" to operationId, "created_at" to now())
        val job = startPlanning(project, operationId, content.ifBlank { referenced.joinToString("，") }, null,
            body.optBool("allow_agent_override_user_edits") ?: false, messageId)
        project.messages += message
        touch(project)
        return obj("message" to message, "job" to job.json())
    }

    /** Waits a little for the outbox to send the operation that a stream asks for. */
    fun planningStreamExists(call: Call): Boolean {
        val key = "${call.p("p")}|${call.query["client_operation_id"]}"
        repeat(50) {
            if (synchronized(this) { planningRuns.containsKey(key) }) return true
            Thread.sleep(100)
        }
        return false
    }

    /** Sends the run's events after the client's cursor, moving the plan on a step at a time. */
    fun streamPlanning(call: Call, out: OutputStream) {
        val run = synchronized(this) { planningRuns.getValue("${call.p("p")}|${call.query["client_operation_id"]}") }
        var sent = call.query["after_sequence"]?.toLongOrNull() ?: call.header("Last-Event-ID")?.toLongOrNull() ?: 0L
        out.use {
            while (true) {
                val (pending, done) = synchronized(this) { run.events.filter { it.long("sequence") > sent } to run.done }
                for (event in pending) {
                    val sequence = event.long("sequence")
                    out.write("id: $sequence\nevent: ${event.str("type")}\ndata: $event\n\n".encodeToByteArray())
                    sent = sequence
                }
                out.flush()
                if (done) break
                Thread.sleep(STREAM_STEP_MS)
                synchronized(this) { if (!run.done) advancePlanning(run) }
            }
        }
    }

    // ---------------------------------------------------------------- draft revisions and proposals

    fun createDraftRevision(call: Call): JsonObject {
        val project = project(call.p("p"))
        checkRevision(project, call.body.long("expected_revision"))
        val operations = call.body.objects("operations")
        if (operations.isEmpty() || operations.size > 20) throw ApiError(400, "invalid_operations", "1 to 20 operations are needed")
        var scenes = project.draft.scenes.toMutableList()
        var outputSettings = project.draft.outputSettings
        fun indexOf(sceneId: String): Int = scenes.indexOfFirst { it.id == sceneId }
            .takeIf { it >= 0 } ?: throw ApiError(422, "scene_not_found", "No scene $sceneId", "refresh_workspace")
        fun edit(op: JsonObject, change: (Scene) -> Scene) {
            val index = indexOf(op.str("scene_id"))
            scenes[index] = change(scenes[index])
        }
        for (op in operations) {
            when (val type = op.str("type")) {
                "update_scene_text" -> edit(op) { scene ->
                    val value = op.optStr("value").orEmpty()
                    when (val field = op.str("field")) {
                        "title" -> scene.copy(title = value.ifBlank { throw ApiError(422, "invalid_title", "A title is required") })
                        "description" -> scene.copy(description = value)
                        "narration" -> scene.copy(narration = value)
                        "motion_prompt" -> scene.copy(motionPrompt = value)
                        else -> throw ApiError(422, "invalid_field", "Unknown field $field")
                    }.let { it.copy(userLockedFields = it.userLockedFields + op.str("field")) }
                }
                "set_scene_duration" -> edit(op) { scene ->
                    val duration = op.long("target_duration_ms")
                    if (duration !in 1_000..60_000) throw ApiError(422, "invalid_duration", "Duration must be 1 to 60 s")
                    scene.copy(targetDurationMs = duration, userLockedFields = scene.userLockedFields + "target_duration_ms")
                }
                "insert_scene" -> {
                    val position = op.long("position").toInt().coerceIn(0, scenes.size)
                    if (scenes.size >= MAX_SCENES) throw ApiError(422, "too_many_scenes", "At most $MAX_SCENES scenes")
                    val title = op.optStr("title").orEmpty().ifBlank { "新镜头" }
                    scenes.add(position, Scene(nextId("scn"), position, title, op.optStr("description").orEmpty(),
                        op.optStr("narration").orEmpty(), op.optLong("target_duration_ms") ?: 3_000, "KEEP_ORIGINAL", "NONE",
                        emptyList(), userLockedFields = setOf("title")))
                }
                "delete_scene" -> scenes.removeAt(indexOf(op.str("scene_id")))
                "move_scene" -> {
                    val scene = scenes.removeAt(indexOf(op.str("scene_id")))
                    scenes.add(op.long("target_position").toInt().coerceIn(0, scenes.size), scene)
                }
                "reorder_bindings" -> edit(op) { scene ->
                    val order = op.strings("binding_ids")
                    if (order.toSet() != scene.bindings.map { it.id }.toSet()) throw ApiError(422, "invalid_bindings", "Bindings don't match")
                    scene.copy(bindings = order.mapIndexed { index, id -> scene.bindings.first { it.id == id }.copy(position = index) })
                }
                "add_binding" -> edit(op) { scene ->
                    val assetId = op.str("asset_id")
                    if (assetId !in project.assetIds) throw ApiError(422, "asset_not_in_project", "The asset is not in this project")
                    if (scene.bindings.size >= 5) throw ApiError(422, "too_many_bindings", "At most 5 bindings")
                    scene.copy(bindings = scene.bindings + Binding(nextId("bnd"), assetId, op.str("role"), scene.bindings.size,
                        op.optLong("in_ms"), op.optLong("out_ms"), true))
                }
                "remove_binding" -> {
                    val bindingId = op.str("binding_id")
                    val index = scenes.indexOfFirst { scene -> scene.bindings.any { it.id == bindingId } }
                    if (index < 0) throw ApiError(422, "binding_not_found", "No binding $bindingId")
                    scenes[index] = scenes[index].let { scene ->
                        scene.copy(bindings = scene.bindings.filter { it.id != bindingId }.mapIndexed { i, b -> b.copy(position = i) })
                    }
                }
                "set_scene_mode" -> edit(op) { scene ->
                    val source = op.str("source_mode")
                    val generation = op.str("generation_mode")
                    val valid = (source == "KEEP_ORIGINAL" && generation == "NONE") ||
                        (source == "GENERATION_REFERENCE" && generation in setOf("REFERENCE_IMAGE", "IMAGE_TO_VIDEO"))
                    if (!valid) throw ApiError(422, "invalid_scene_mode", "$source does not go with $generation")
                    scene.copy(sourceMode = source, generationMode = generation, providerInputMode = op.optStr("provider_input_mode"),
                        userLockedFields = scene.userLockedFields + "generation_mode")
                }
                "set_output_settings" -> outputSettings = op["output_settings"] as? JsonObject
                    ?: throw ApiError(422, "invalid_output_settings", "output_settings must be an object")
                else -> throw ApiError(422, "unsupported_operation", "Unknown operation $type")
            }
        }
        return obj("revision" to commitDraft(project, scenes, outputSettings = outputSettings).json())
    }

    fun restoreDraftRevision(call: Call): JsonObject {
        val project = project(call.p("p"))
        checkRevision(project, call.body.long("expected_revision"))
        val target = project.revisions.firstOrNull { it.id == call.body.str("target_revision_id") }
            ?: throw ApiError(404, "revision_not_found", "No such revision")
        return obj("revision" to commitDraft(project, target.scenes, target.storyDirection, target.outputSettings).json())
    }

    fun draftFromVersion(call: Call): JsonObject {
        val project = project(call.p("p"))
        checkRevision(project, call.body.long("expected_revision"))
        val version = version(call.body.str("version_id"))
        if (version.projectId != project.id) throw ApiError(404, "version_not_found", "The version is not in this project")
        val source = project.revisions.firstOrNull { it.id == version.revisionId }
        return obj("revision" to commitDraft(project, version.scenes, source?.storyDirection ?: project.draft.storyDirection,
            version.outputSettings).json())
    }

    private fun proposal(id: String): Pair<Project, Proposal> = projects.values.firstNotNullOfOrNull { project ->
        project.proposals.firstOrNull { it.id == id }?.let { project to it }
    } ?: throw ApiError(404, "proposal_not_found", "No such proposal")

    fun acceptProposal(call: Call): JsonObject {
        val (project, proposal) = proposal(call.p("id"))
        if (proposal.status != "pending") throw ApiError(409, "proposal_closed", "The proposal is ${proposal.status}")
        checkRevision(project, call.body.long("expected_revision"))
        if (proposal.baseRevision != project.draft.revision) throw ApiError(409, "proposal_stale", "The draft changed since the proposal")
        proposal.status = "accepted"
        return obj("revision" to commitDraft(project, proposal.scenes, proposal.storyDirection).json())
    }

    fun rejectProposal(call: Call): JsonObject {
        val (project, proposal) = proposal(call.p("id"))
        if (proposal.status != "pending") throw ApiError(409, "proposal_closed", "The proposal is ${proposal.status}")
        proposal.status = "rejected"
        touch(project)
        return obj("proposal" to proposal.json())
    }

    // ---------------------------------------------------------------- previews and candidates

    fun previewQuote(call: Call): JsonObject {
        val project = project(call.p("p"))
        checkRevision(project, call.body.long("expected_revision"))
        val sceneId = call.body.str("scene_id")
        val scene = project.draft.scenes.firstOrNull { it.id == sceneId }
        val assetIds = scene?.bindings?.map { it.assetId }.orEmpty()
        // Bound photos go to the provider only with the project's consent for them.
        val needsConsent = assetIds.isNotEmpty() && !hasGrant("project", project.id, PREVIEW_PURPOSE, assetIds)
        val quote = Quote(nextId("quote"), "preview", project.id,
            mapOf("scene_id" to sceneId, "revision_id" to project.draft.id, "revision" to project.draft.revision), expiry())
        quotes[quote.id] = quote
        return obj("quote" to obj(
            "id" to quote.id,
            "target" to obj("kind" to "draft_revision", "scene_id" to sceneId, "revision_id" to project.draft.id),
            "plan_summary" to obj("scenes" to listOf(obj("scene_id" to sceneId))),
            "revision" to project.draft.revision,
            "readiness" to if (scene == null || needsConsent) "blocked" else "ready",
            "blocking_issues" to when {
                scene == null -> listOf(obj("code" to "scene_not_found", "message" to "镜头不存在"))
                needsConsent -> listOf(obj("code" to "consent_required", "message" to "发送素材需要授权"))
                else -> emptyList()
            },
            "upload_scope" to obj("asset_ids" to assetIds, "consent_grant_ids" to assetIds, "purposes" to listOf(PREVIEW_PURPOSE),
                "sends_media_to_external_provider" to assetIds.isNotEmpty()),
            "estimated_cost_minor" to 10, "max_cost_minor" to 20, "currency" to "CNY",
            "expires_at" to quote.expiresAt.toString(),
        ))
    }

    private fun hasGrant(scopeType: String, scopeId: String, purpose: String, assetIds: Collection<String>): Boolean =
        grants.values.any { grant ->
            grant.optStr("scope_type") == scopeType && grant.optStr("scope_id") == scopeId &&
                purpose in grant.strings("purposes") && grant.strings("asset_ids").containsAll(assetIds)
        }

    fun submitPreview(call: Call): JsonObject {
        val project = project(call.p("p"))
        val quote = quote(call.body.str("quote_id"), "preview")
        if (quote.projectId != project.id) throw ApiError(409, "quote_mismatch", "The quote is for another project")
        checkRevision(project, call.body.long("expected_revision"))
        if (quote["revision"] != project.draft.revision) throw ApiError(409, "revision_conflict", "The quote is for an older draft", "request_new_quote")
        val scene = project.draft.scenes.firstOrNull { it.id == quote["scene_id"] }
            ?: throw ApiError(422, "scene_not_found", "The scene is gone")
        val assetIds = scene.bindings.map { it.assetId }
        if (assetIds.isNotEmpty() && !hasGrant("project", project.id, PREVIEW_PURPOSE, assetIds)) {
            throw ApiError(403, "consent_required", "Preview needs consent to send these assets", "grant_consent")
        }
        quote.used = true
        val previewId = nextId("pvw")
        val operationId = call.body.str("client_operation_id")
        val job = newJob("preview", project.id, context = obj("kind" to "preview", "preview_id" to previewId, "quote_id" to quote.id,
            "scene_id" to scene.id, "revision_id" to project.draft.id, "client_operation_id" to operationId), sceneIds = listOf(scene.id))
        val image = StandInMedia.png("${scene.title}|${scene.description}|${project.draft.id}")
        previews[previewId] = Preview(previewId, project.id, scene.id, project.draft.id, job.id, image, scene.inputHash())
        job.onSucceeded = { addCandidate(project, scene, "still", image, "image/png", null) }
        return obj("job" to job.json())
    }

    private fun addCandidate(project: Project, scene: Scene, kind: String, media: ByteArray, mime: String, durationMs: Long?): Candidate {
        val candidate = Candidate(nextId("cand"), project.id, scene.id, kind, project.draft.id, scene.inputHash(), media, mime, durationMs, now())
        candidates[candidate.id] = candidate
        return candidate
    }

    fun getPreview(call: Call): JsonObject {
        val preview = previews[call.p("id")] ?: throw ApiError(404, "preview_not_found", "No such preview")
        val job = job(preview.jobId)
        if (job.active) advance(job)
        val expiresAt = expiry(10)
        return obj("preview" to obj(
            "id" to preview.id, "project_id" to preview.projectId, "scene_id" to preview.sceneId,
            "revision_id" to preview.revisionId, "status" to job.status,
            "url" to signedUrl("previews", "${preview.id}.png", expiresAt), "url_expires_at" to expiresAt.toString(),
            "sha256" to preview.sha256, "content_length" to preview.image.size, "mime_type" to "image/png",
            "width" to 90, "height" to 160, "input_hash" to preview.inputHash, "provider_version" to "stand-in-still-1",
        ))
    }

    fun adoptPreview(call: Call): JsonObject {
        val preview = previews[call.p("id")] ?: throw ApiError(404, "preview_not_found", "No such preview")
        if (job(preview.jobId).status != "succeeded") throw ApiError(409, "preview_not_ready", "The preview is not ready")
        val project = project(preview.projectId)
        checkRevision(project, call.body.long("expected_revision"))
        val candidate = candidates.values.lastOrNull { it.sceneId == preview.sceneId && it.sha256 == preview.sha256 }
        val scenes = project.draft.scenes.map { scene ->
            if (scene.id != preview.sceneId) scene
            else scene.copy(previewAdoptionId = nextId("adopt"), selectedStillCandidateId = candidate?.id ?: scene.selectedStillCandidateId)
        }
        if (scenes.none { it.id == preview.sceneId }) throw ApiError(422, "scene_not_found", "The scene is gone")
        return obj("revision" to commitDraft(project, scenes).json())
    }

    fun listCandidates(call: Call): JsonObject {
        val project = project(call.p("p"))
        val sceneId = call.p("s")
        val scene = project.draft.scenes.firstOrNull { it.id == sceneId } ?: throw ApiError(404, "scene_not_found", "No such scene")
        val kind = call.query["kind"]
        val list = candidates.values.filter { it.projectId == project.id && it.sceneId == sceneId && (kind == null || it.kind == kind) }
        return obj(
            "project_id" to project.id, "scene_id" to sceneId,
            "selected_still_candidate_id" to scene.selectedStillCandidateId,
            "selected_clip_candidate_id" to scene.selectedClipCandidateId,
            "candidates" to list.map { c ->
                obj("id" to c.id, "project_id" to c.projectId, "scene_id" to c.sceneId, "kind" to c.kind,
                    "artifact_id" to "art-${c.id}", "source_revision_id" to c.sourceRevisionId,
                    "render_inputs_hash" to c.renderInputsHash, "provider" to "stand-in", "model" to "stand-in-${c.kind}",
                    "provider_version" to "stand-in-${c.kind}-1", "parameters" to obj(), "created_at" to c.createdAt,
                    "stale" to (c.renderInputsHash != scene.inputHash()),
                    "selected" to (c.id == scene.selectedStillCandidateId || c.id == scene.selectedClipCandidateId),
                    "artifact_identity" to obj("id" to "art-${c.id}", "sha256" to c.sha256, "content_length" to c.media.size,
                        "mime_type" to c.mimeType, "duration_ms" to c.durationMs,
                        "width" to if (c.kind == "still") 90 else 1080, "height" to if (c.kind == "still") 160 else 1920))
            },
        )
    }

    fun selectCandidate(call: Call): JsonObject {
        val candidate = candidates[call.p("id")] ?: throw ApiError(404, "candidate_not_found", "No such candidate")
        val project = project(candidate.projectId)
        checkRevision(project, call.body.long("expected_revision"))
        val scenes = project.draft.scenes.map { scene ->
            when {
                scene.id != candidate.sceneId -> scene
                candidate.kind == "still" -> scene.copy(selectedStillCandidateId = candidate.id)
                else -> scene.copy(selectedClipCandidateId = candidate.id)
            }
        }
        val draft = commitDraft(project, scenes)
        return obj("revision" to obj("id" to draft.id, "revision" to draft.revision))
    }

    fun redoCandidate(call: Call): JsonObject {
        val project = project(call.p("p"))
        // The app redoes a shot on the project's generation quote for the current draft.
        val quote = quote(call.body.str("quote_id"), "story_video")
        if (quote.projectId != project.id) throw ApiError(409, "quote_mismatch", "The quote is for another project")
        checkRevision(project, call.body.long("expected_revision"))
        val scene = project.draft.scenes.firstOrNull { it.id == call.p("s") }
            ?: throw ApiError(404, "scene_not_found", "No such scene")
        val clip = scene.generationMode == "IMAGE_TO_VIDEO"
        val job = newJob(if (clip) "story_video" else "preview", project.id, sceneIds = listOf(scene.id))
        val seed = "${scene.inputHash()}|${job.id}"
        job.onSucceeded = {
            if (clip) addCandidate(project, scene, "clip", StandInMedia.mp4(seed, scene.targetDurationMs), "video/mp4", scene.targetDurationMs)
            else addCandidate(project, scene, "still", StandInMedia.png(seed), "image/png", null)
        }
        return obj("job" to obj("id" to job.id, "status" to job.status, "stage" to job.stage))
    }

    // ---------------------------------------------------------------- generation and versions

    fun generationQuote(call: Call): JsonObject {
        val project = project(call.p("p"))
        checkRevision(project, call.body.long("expected_revision"))
        val scenes = project.draft.scenes
        val issues = buildList {
            if (scenes.isEmpty()) add(obj("code" to "empty_storyboard", "message" to "分镜还没有镜头"))
            scenes.filter { it.sourceMode == "GENERATION_REFERENCE" && it.bindings.isEmpty() }.forEach {
                add(obj("code" to "scene_missing_reference", "message" to "「${it.title}」缺少参考素材"))
            }
        }
        val generated = scenes.count { it.sourceMode == "GENERATION_REFERENCE" }
        val quote = Quote(nextId("quote"), "story_video", project.id, mapOf("revision" to project.draft.revision), expiry())
        quotes[quote.id] = quote
        return obj("quote" to obj(
            "id" to quote.id, "readiness" to if (issues.isEmpty()) "ready" else "blocked", "blocking_issues" to issues,
            "upload_scope" to obj("sends_media_to_external_provider" to (generated > 0)),
            "estimated_cost_minor" to generated * 100L, "max_cost_minor" to generated * 150L, "currency" to "CNY",
            "expires_at" to quote.expiresAt.toString(),
        ))
    }

    fun submitGeneration(call: Call): JsonObject {
        val project = project(call.p("p"))
        val quote = quote(call.body.str("quote_id"), "story_video")
        if (quote.projectId != project.id) throw ApiError(409, "quote_mismatch", "The quote is for another project")
        checkRevision(project, call.body.long("expected_revision"))
        if (quote["revision"] != project.draft.revision) throw ApiError(409, "revision_conflict", "The quote is for an older draft", "request_new_quote")
        if (project.draft.scenes.isEmpty()) throw ApiError(422, "empty_storyboard", "The storyboard has no scenes")
        if (project.jobIds.mapNotNull(jobs::get).any { it.kind == "story_video" && it.active }) {
            throw ApiError(409, "active_job_exists", "A video is already being made for this project")
        }
        quote.used = true
        return obj("job" to storyVideoJob(project, project.draft, null).json())
    }

    private fun storyVideoJob(project: Project, draft: Draft, retryOf: String?): Job {
        val job = newJob("story_video", project.id, retryOf = retryOf, sceneIds = draft.scenes.map { it.id })
        job.failsWhenRun = failNextStoryVideo.also { failNextStoryVideo = false }
        job.onSucceeded = {
            val seed = draft.scenes.joinToString("|") { it.inputHash() } + "|" + job.id
            addVersion(project, job.id, "story_video", null, draft.id, draft.scenes, draft.durationMs, seed, draft.outputSettings)
        }
        return job
    }

    private fun addVersion(project: Project, jobId: String, kind: String, sourceVersionId: String?, revisionId: String,
                           scenes: List<Scene>, durationMs: Long, seed: String, outputSettings: JsonElement?): Version {
        val version = Version(nextId("ver"), project.id, jobId, kind, sourceVersionId, revisionId, scenes, durationMs,
            StandInMedia.mp4(seed, durationMs), outputSettings)
        versions[version.id] = version
        project.versionIds += version.id
        project.selectedVersionId = version.id
        touch(project)
        return version
    }

    fun getJob(call: Call): JsonObject {
        val job = job(call.p("j"))
        if (job.active) advance(job)
        return obj("job" to job.json())
    }

    fun cancelJob(call: Call): JsonObject {
        val job = job(call.p("j"))
        if (!job.active) throw ApiError(409, "job_not_cancelable", "The job already ${job.status}")
        job.status = "cancel_requested"; job.stage = "cancel_requested"
        job.projectId?.let { projects[it]?.let(::touch) }
        return obj("job" to job.json())
    }

    fun recoveryQuote(call: Call): JsonObject {
        val job = job(call.p("j"))
        if (job.status !in setOf("failed", "canceled") || job.kind != "story_video") {
            throw ApiError(409, "job_not_recoverable", "Only a failed or canceled video job can be recovered")
        }
        val quote = Quote(nextId("quote"), "recovery", job.projectId, mapOf("job_id" to job.id), expiry())
        quotes[quote.id] = quote
        return obj("quote" to obj(
            "id" to quote.id, "project_id" to job.projectId,
            "target" to obj("kind" to "recovery_snapshot", "source_job_id" to job.id, "execution_snapshot_id" to "snap-${job.id}"),
            "readiness" to "ready", "blocking_issues" to emptyList<Any>(), "provider_create_count" to job.sceneIds.size,
            "expires_at" to quote.expiresAt.toString(),
        ))
    }

    fun retryJob(call: Call): JsonObject {
        val job = job(call.p("j"))
        val quote = quote(call.body.str("recovery_quote_id"), "recovery")
        if (quote["job_id"] != job.id) throw ApiError(409, "quote_mismatch", "The quote is for another job")
        quote.used = true
        val project = project(job.projectId ?: throw ApiError(409, "job_not_recoverable", "The job has no project"))
        return obj("job" to storyVideoJob(project, project.draft, job.id).json())
    }

    fun playbackSession(call: Call): JsonObject {
        val version = version(call.p("v"))
        val expiresAt = expiry(30)
        return obj(
            "request_id" to call.requestId, "url" to signedUrl("versions", "${version.id}.mp4", expiresAt),
            "expires_at" to expiresAt.toString(), "mime_type" to "video/mp4", "content_length" to version.video.size,
            "sha256" to version.sha256, "range_supported" to true,
        )
    }

    fun cover(call: Call): JsonObject {
        val version = version(call.p("v"))
        if (call.query["encoding"] != "base64") throw ApiError(400, "unsupported_encoding", "Only base64 is served")
        val jpeg = StandInMedia.jpeg(version.scenes.firstOrNull()?.title ?: version.id)
        return obj("version_id" to version.id, "policy_version" to "nonblack-v1", "mime_type" to "image/jpeg",
            "content_base64" to Base64.getEncoder().encodeToString(jpeg))
    }

    private fun checkWindow(version: Version, inMs: Long, outMs: Long) {
        if (inMs < 0 || outMs <= inMs || outMs - inMs > 30_000 || outMs > version.durationMs) {
            throw ApiError(422, "invalid_window", "The window must lie in the version and last at most 30 s", "correct_input")
        }
    }

    fun editQuote(call: Call): JsonObject {
        val version = version(call.p("v"))
        if (call.body.str("expected_version_sha256") != version.sha256) throw ApiError(409, "version_changed", "The version differs")
        val inMs = call.body.long("window_in_ms")
        val outMs = call.body.long("window_out_ms")
        checkWindow(version, inMs, outMs)
        val quote = Quote(nextId("quote"), "version_edit", version.projectId, mapOf("version_id" to version.id, "in" to inMs, "out" to outMs), expiry())
        quotes[quote.id] = quote
        return obj("quote" to obj(
            "id" to quote.id, "purpose" to "version_edit",
            "target" to obj("kind" to "version", "version_id" to version.id, "version_sha256" to version.sha256),
            "upload_scope" to obj("sends_media_to_external_provider" to false), "readiness" to "ready",
            "expires_at" to quote.expiresAt.toString(),
        ))
    }

    fun submitEdit(call: Call): JsonObject {
        val version = version(call.p("v"))
        val quote = quote(call.body.str("quote_id"), "version_edit")
        val inMs = call.body.long("window_in_ms")
        val outMs = call.body.long("window_out_ms")
        if (call.body.str("expected_version_sha256") != version.sha256) throw ApiError(409, "version_changed", "The version differs")
        if (quote["version_id"] != version.id || quote["in"] != inMs || quote["out"] != outMs) {
            throw ApiError(409, "quote_mismatch", "The quote is for another window")
        }
        quote.used = true
        val project = project(version.projectId)
        val job = newJob("version_edit", project.id, context = obj("kind" to "version_edit", "version_id" to version.id))
        job.onSucceeded = {
            addVersion(project, job.id, "version_edit", version.id, version.revisionId, version.scenes, outMs - inMs,
                "${version.sha256}|$inMs|$outMs", version.outputSettings)
        }
        return obj("job" to job.json())
    }

    // ---------------------------------------------------------------- cut revisions

    private fun cuts(version: Version) = cutRevisions.getOrPut(version.id) { mutableListOf() }

    private fun cutItem(sceneId: String, candidateId: String?, inMs: Long, outMs: Long, transition: JsonObject, version: Version): JsonObject {
        val scene = version.scenes.firstOrNull { it.id == sceneId } ?: throw ApiError(422, "scene_not_in_version", "No scene $sceneId in the version")
        val clip = candidateId?.let { candidates[it] ?: throw ApiError(422, "candidate_not_found", "No candidate $it") }
        val length = clip?.durationMs ?: scene.targetDurationMs
        if (inMs < 0 || outMs <= inMs || outMs > length) throw ApiError(422, "invalid_trim", "The trim lies outside the take")
        return obj("scene_id" to sceneId, "candidate_id" to candidateId, "artifact_id" to (clip?.let { "art-${it.id}" } ?: "art-${version.sourceJobId}-$sceneId"),
            "artifact_identity" to obj("duration_ms" to length), "source_in_ms" to inMs, "source_out_ms" to outMs,
            "transition_after" to transition)
    }

    private fun addCut(version: Version, items: List<JsonObject>): CutRevision {
        val list = cuts(version)
        val parent = list.lastOrNull()
        val cut = CutRevision(nextId("cut"), version.id, version.sha256, (parent?.revision ?: 0) + 1, parent?.id, items, false, emptyList())
        list += cut
        return cut
    }

    /** A cut is stale when a selected clip of one of its scenes changed since it was made. */
    private fun withStaleness(version: Version, cut: CutRevision): CutRevision {
        val project = projects[version.projectId] ?: return cut
        val changed = cut.items.mapNotNull { item ->
            val sceneId = item.str("scene_id")
            val selected = project.draft.scenes.firstOrNull { it.id == sceneId }?.selectedClipCandidateId
            sceneId.takeIf { selected != null && selected != item.optStr("candidate_id") }
        }
        return if (changed.isEmpty()) cut
        else CutRevision(cut.id, cut.versionId, cut.versionSha256, cut.revision, cut.parentRevisionId, cut.items, true, changed)
    }

    fun latestCut(call: Call): JsonObject {
        val version = version(call.p("v"))
        // A version with no cut yet answers the code on which the app initializes one.
        val cut = cuts(version).lastOrNull() ?: throw ApiError(404, "not_found", "No cut yet", "initialize_cut")
        return obj("cut_revision" to withStaleness(version, cut).json())
    }

    fun initializeCut(call: Call): JsonObject {
        val version = version(call.p("v"))
        cuts(version).lastOrNull()?.let { return obj("cut_revision" to withStaleness(version, it).json()) }
        val items = version.scenes.map { scene ->
            cutItem(scene.id, null, 0, scene.targetDurationMs, obj("kind" to "cut", "duration_ms" to 0), version)
        }
        return obj("cut_revision" to addCut(version, items).json())
    }

    fun createCut(call: Call): JsonObject {
        val version = version(call.p("v"))
        val latest = cuts(version).lastOrNull()
        if (call.body.long("expected_revision") != (latest?.revision ?: 0)) {
            throw ApiError(409, "cut_revision_conflict", "The cut is at revision ${latest?.revision ?: 0}", "refresh_cut_revision")
        }
        val items = call.body.objects("items").map { item ->
            val transition = item["transition_after"] as? JsonObject ?: obj("kind" to "cut", "duration_ms" to 0)
            if (transition.optStr("kind") !in setOf("cut", "fade")) throw ApiError(422, "invalid_transition", "Unknown transition")
            cutItem(item.str("scene_id"), item.optStr("candidate_id"), item.long("source_in_ms"), item.long("source_out_ms"), transition, version)
        }
        if (items.isEmpty()) throw ApiError(422, "empty_cut", "A cut needs at least one item")
        return obj("cut_revision" to addCut(version, items).json())
    }

    private fun cutAt(version: Version, revision: Long): CutRevision =
        cuts(version).firstOrNull { it.revision == revision } ?: throw ApiError(404, "cut_revision_not_found", "No such cut revision")

    fun adaptCut(call: Call): JsonObject {
        val version = version(call.p("v"))
        val revision = call.p("rev").toLongOrNull() ?: throw ApiError(400, "invalid_revision", "Bad revision")
        val latest = cuts(version).lastOrNull()
        if (latest == null || latest.revision != revision || call.body.long("expected_revision") != revision) {
            throw ApiError(409, "cut_revision_conflict", "The cut changed", "refresh_cut_revision")
        }
        val project = project(version.projectId)
        val items = latest.items.map { item ->
            val sceneId = item.str("scene_id")
            val clipId = project.draft.scenes.firstOrNull { it.id == sceneId }?.selectedClipCandidateId ?: item.optStr("candidate_id")
            val length = clipId?.let { candidates[it]?.durationMs } ?: item.long("source_out_ms")
            cutItem(sceneId, clipId, 0, minOf(length, item.long("source_out_ms")).coerceAtLeast(1), item["transition_after"] as JsonObject, version)
        }
        return obj("cut_revision" to addCut(version, items).json())
    }

    fun cutExportQuote(call: Call): JsonObject {
        val version = version(call.p("v"))
        val cut = cutAt(version, call.p("rev").toLongOrNull() ?: -1)
        if (call.body.str("expected_cut_hash") != cut.cutHash) throw ApiError(409, "cut_hash_mismatch", "The cut changed", "refresh_cut_revision")
        val quote = Quote(nextId("quote"), "cut_export", version.projectId, mapOf("cut_id" to cut.id, "hash" to cut.cutHash), expiry())
        quotes[quote.id] = quote
        return obj("quote" to obj(
            "id" to quote.id, "purpose" to "cut_export",
            "target" to obj("kind" to "cut_revision", "version_id" to version.id, "cut_revision" to cut.revision,
                "cut_revision_id" to cut.id, "cut_hash" to cut.cutHash),
            "readiness" to "ready", "expires_at" to quote.expiresAt.toString(),
            "plan_summary" to obj("output_duration_ms" to cut.outputDurationMs),
            "upload_scope" to obj("sends_media_to_external_provider" to false),
        ))
    }

    fun cutExport(call: Call): JsonObject {
        val version = version(call.p("v"))
        val cut = cutAt(version, call.p("rev").toLongOrNull() ?: -1)
        val quote = quote(call.body.str("quote_id"), "cut_export")
        if (quote["cut_id"] != cut.id || call.body.str("expected_cut_hash") != cut.cutHash) {
            throw ApiError(409, "cut_hash_mismatch", "The cut changed", "refresh_cut_revision")
        }
        quote.used = true
        val project = project(version.projectId)
        val job = newJob("cut_export", project.id, context = obj("kind" to "cut_export", "version_id" to version.id, "cut_revision_id" to cut.id))
        job.onSucceeded = {
            addVersion(project, job.id, "cut_export", version.id, version.revisionId, version.scenes, cut.outputDurationMs,
                cut.cutHash, version.outputSettings)
        }
        return obj("job" to job.json())
    }

    // ---------------------------------------------------------------- critique

    fun critiqueQuote(call: Call): JsonObject {
        val version = version(call.p("v"))
        val quote = Quote(nextId("quote"), "critique", version.projectId, mapOf("version_id" to version.id), expiry())
        quotes[quote.id] = quote
        return obj("quote" to obj(
            "id" to quote.id, "target" to obj("kind" to "version", "version_id" to version.id, "version_sha256" to version.sha256),
            "purpose" to "critique", "readiness" to "ready",
            "upload_scope" to obj("purposes" to listOf(CRITIQUE_PURPOSE), "sends_media_to_external_provider" to true),
            "expires_at" to quote.expiresAt.toString(),
        ))
    }

    fun critiqueJob(call: Call): JsonObject {
        val version = version(call.p("v"))
        val quote = quote(call.body.str("quote_id"), "critique")
        if (quote["version_id"] != version.id) throw ApiError(409, "quote_mismatch", "The quote is for another version")
        val grant = grants[call.body.str("consent_grant_id")]
        if (grant == null || grant.optStr("scope_id") != version.id || CRITIQUE_PURPOSE !in grant.strings("purposes")) {
            throw ApiError(403, "consent_required", "Critique needs consent to send the version", "grant_consent")
        }
        quote.used = true
        critiques[version.id]?.takeIf { it.active }?.let { return obj("job" to it.json()) }
        val job = newJob("critique", version.projectId, context = obj("kind" to "critique", "version_id" to version.id))
        critiques[version.id] = job
        return obj("job" to job.json())
    }

    fun critique(call: Call): JsonObject {
        val version = version(call.p("v"))
        val job = critiques[version.id] ?: throw ApiError(404, "critique_not_found", "No critique was asked for", "request_critique")
        if (job.active) advance(job)
        val status = when (job.status) {
            "queued" -> "pending"
            "running", "cancel_requested" -> "running"
            "succeeded" -> "succeeded"
            else -> "failed"
        }
        var start = 0L
        val ranges = version.scenes.map { scene -> (start to start + scene.targetDurationMs).also { start += scene.targetDurationMs } }
        val done = status == "succeeded"
        val longest = version.scenes.maxByOrNull { it.targetDurationMs }
        val feedback = if (!done) null else buildString {
            append("成片共 ${version.scenes.size} 个镜头，时长 ${version.durationMs / 1000} 秒。")
            longest?.let { append("「${it.title}」最长（${it.targetDurationMs / 1000} 秒），可以考虑缩短以加快节奏。") }
        }
        return obj("critique" to obj(
            "version_id" to version.id, "version_sha256" to version.sha256, "status" to status, "feedback" to feedback,
            "evidence_time_ranges" to if (done) ranges.map { obj("in_ms" to it.first, "out_ms" to it.second) } else emptyList(),
            "evidence" to if (!done) emptyList() else version.scenes.zip(ranges).map { (scene, range) ->
                obj("category" to "temporal", "in_ms" to range.first, "out_ms" to range.second,
                    "summary" to "「${scene.title}」持续 ${scene.targetDurationMs / 1000} 秒", "confidence" to 0.6)
            },
            "error_code" to if (status == "failed") "critique_failed" else null,
            "provider_version" to "stand-in-critic-1", "analyzer_version" to "stand-in-1",
            "analyzed_at" to if (done) now() else null, "job_id" to job.id,
        ))
    }

    // ---------------------------------------------------------------- consent

    fun consentGrant(call: Call): JsonObject {
        val body = call.body
        val scopeType = body.str("scope_type")
        val scopeId = body.str("scope_id")
        when (scopeType) {
            "project" -> project(scopeId)
            "creation_session" -> session(scopeId)
            "version" -> version(scopeId)
            else -> throw ApiError(400, "invalid_scope", "Unknown scope $scopeType")
        }
        val purposes = body.strings("purposes")
        if (purposes.isEmpty()) throw ApiError(400, "invalid_purposes", "At least one purpose is needed")
        val grant = obj(
            "id" to nextId("grant"), "scope_type" to scopeType, "scope_id" to scopeId, "purposes" to purposes,
            "policy_version" to body.str("policy_version"), "client_asset_ids" to body.strings("client_asset_ids"),
            "asset_ids" to body.strings("asset_ids"), "revoked_at" to null, "granted_at" to now(),
        )
        grants[grant.str("id")] = grant
        return obj("grant" to grant)
    }

    // ---------------------------------------------------------------- creation sessions

    fun createSession(call: Call): JsonObject {
        val origin = call.body.str("origin")
        if (origin !in setOf("home_idea", "discovery_idea", "album_selection", "template")) {
            throw ApiError(400, "invalid_origin", "Unknown origin")
        }
        val session = CreationSession(nextId("cs"), origin, call.body.optStr("origin_id"))
        if (origin in setOf("home_idea", "discovery_idea")) session.selectedIdeaId = session.originId
        sessions[session.id] = session
        return obj("session" to session.json())
    }

    fun getSession(call: Call): JsonObject = obj("session" to session(call.p("s")).json())

    fun patchSession(call: Call): JsonObject {
        val session = session(call.p("s"))
        if (session.status != "open") throw ApiError(409, "creation_session_closed", "The session is ${session.status}")
        if (call.body.long("expected_version") != session.version) {
            throw ApiError(409, "creation_session_version_conflict", "The session is at version ${session.version}", "refresh")
        }
        if ("selected_client_asset_ids" in call.body) session.selectedClientAssetIds = call.body.strings("selected_client_asset_ids")
        call.body.optStr("selected_idea_id")?.let { ideaId ->
            val idea = ideaOf(ideaId)
            if (idea.sourceType == "personalized" && idea.creationSessionId != session.id) {
                throw ApiError(422, "idea_not_in_session", "The idea belongs to another session")
            }
            session.selectedIdeaId = ideaId
            session.answers = call.body["answers"] as? JsonObject ?: JsonObject(emptyMap())
        }
        session.version++
        return obj("session" to session.json())
    }

    fun cancelSession(call: Call): JsonObject {
        val session = session(call.p("s"))
        if (session.status == "consumed") throw ApiError(409, "creation_session_consumed", "The session made a project")
        session.status = "canceled"
        return obj("session" to session.json())
    }

    private fun checkSessionVersion(session: CreationSession, body: JsonObject) {
        if (session.status != "open") throw ApiError(409, "creation_session_closed", "The session is ${session.status}")
        if (body.long("expected_version") != session.version) {
            throw ApiError(409, "creation_session_version_conflict", "The session is at version ${session.version}", "refresh")
        }
    }

    fun understandingJob(call: Call): JsonObject {
        val session = session(call.p("s"))
        checkSessionVersion(session, call.body)
        val assetIds = call.body.strings("asset_ids")
        if (assetIds.isEmpty() || assetIds.size > 70) throw ApiError(400, "invalid_assets", "1 to 70 assets are needed")
        val sessionAssets = assetIds.map { id -> assets[id] ?: throw ApiError(422, "asset_not_ready", "Asset $id is not ready") }
        val grantId = call.body.str("consent_grant_id")
        val grant = grants[grantId]
        if (grant == null || grant.optStr("scope_id") != session.id) throw ApiError(403, "consent_required", "No consent for this session")
        val job = newJob("asset_understanding", null, sessionId = session.id)
        val version = session.version
        job.onSucceeded = {
            val evidence = sessionAssets.map { "ev-${it.id}" }
            session.understandingRuns += obj(
                "id" to nextId("run"), "creation_session_id" to session.id, "session_version" to version,
                "ordered_asset_ids" to assetIds, "asset_sha256_map" to sessionAssets.associate { it.id to it.sha256 },
                "consent_grant_id" to grantId, "evidence_ids" to evidence, "model_id" to "stand-in-understanding",
                "extractor_version" to "stand-in-1", "schema_version" to "1", "created_at" to now(), "completed_at" to now(),
            )
        }
        return obj("job" to sessionJobJson(job))
    }

    fun understandingRuns(call: Call): JsonObject = obj("items" to session(call.p("s")).understandingRuns)

    fun ideaJob(call: Call): JsonObject {
        val session = session(call.p("s"))
        checkSessionVersion(session, call.body)
        val runId = call.body.str("understanding_run_id")
        val run = session.understandingRuns.firstOrNull { it.str("id") == runId }
            ?: throw ApiError(422, "understanding_run_not_found", "No such understanding run")
        val answers = call.body["answer_snapshot"] as? JsonObject ?: JsonObject(emptyMap())
        val job = newJob("idea_generation", null, sessionId = session.id)
        job.onSucceeded = {
            val runAssets = run.strings("ordered_asset_ids").mapNotNull(assets::get)
            val names = runAssets.map { it.fileName.substringBeforeLast('.') }
            val hint = answers.values.joinToString("，") { (it as? kotlinx.serialization.json.JsonPrimitive)?.content ?: it.toString() }
            val titles = listOf("${names.first()}的故事", "${runAssets.size} 个瞬间", "从${names.first()}到${names.last()}")
            titles.forEachIndexed { index, title ->
                val id = nextId("idea")
                ideas[id] = Idea(
                    id, "personalized", title,
                    "用 ${runAssets.size} 个素材讲一个故事" + if (hint.isNotBlank()) "（$hint）" else "",
                    "来自你选的素材：" + names.joinToString("、"),
                    creationSessionId = session.id, understandingRunId = runId,
                    evidence = run.strings("evidence_ids").zip(names).map { (evidenceId, name) -> evidenceId to "素材「$name」" },
                    mediaReferences = runAssets.take(index + 1).map { obj("type" to "private_asset", "asset_id" to it.id, "media_type" to it.mediaType) },
                )
            }
        }
        return obj("job" to sessionJobJson(job))
    }

    fun sessionIdeas(call: Call): JsonObject {
        val session = session(call.p("s"))
        return obj("items" to ideas.values.filter { it.creationSessionId == session.id }.map { it.json() })
    }

    fun questionJob(call: Call): JsonObject {
        val session = session(call.p("s"))
        checkSessionVersion(session, call.body)
        val idea = ideaOf(call.p("i"))
        if (idea.creationSessionId != session.id) throw ApiError(422, "idea_not_in_session", "The idea belongs to another session")
        val job = newJob("idea_questions", null, sessionId = session.id)
        job.onSucceeded = {
            idea.questionSet = listOf(
                obj("id" to "tone", "prompt" to "「${idea.title}」想要什么基调？", "options" to listOf("温暖", "轻快", "怀旧"),
                    "allow_custom" to true, "skippable" to true),
                obj("id" to "length", "prompt" to "成片大约多长？", "options" to listOf("15 秒", "30 秒", "60 秒"),
                    "allow_custom" to false, "skippable" to true),
            )
        }
        return obj("job" to sessionJobJson(job))
    }

    fun sessionJob(call: Call): JsonObject {
        val session = session(call.p("s"))
        val job = job(call.p("j")).takeIf { it.sessionId == session.id } ?: throw ApiError(404, "job_not_found", "No such job")
        if (job.active) advance(job)
        return obj("job" to sessionJobJson(job))
    }

    private fun sessionJobJson(job: Job) = obj(
        "id" to job.id, "status" to if (job.status == "canceled") "failed" else job.status, "stage" to job.stage,
        "error" to if (job.status in setOf("failed", "canceled")) obj("code" to (job.errorCode ?: job.status), "message" to "任务未完成",
            "retryable" to true, "user_action" to "retry") else null,
    )

    // ---------------------------------------------------------------- uploads and assets

    fun createUploadSession(call: Call, scopeType: String): JsonObject {
        val scopeId = if (scopeType == "creation_session") session(call.p("s")).id else project(call.p("p")).id
        val body = call.body
        val size = body.long("size_bytes")
        val mime = body.str("mime_hint")
        val limit = if (mime.startsWith("video/")) 209_715_200L else 26_214_400L
        if (size !in 1..limit) throw ApiError(413, "file_too_large", "The file is too large")
        val sha = body.str("sha256")
        if (!Regex("^[a-f0-9]{64}$").matches(sha)) throw ApiError(400, "invalid_sha256", "sha256 must be lowercase hex")
        val grant = grants[body.str("consent_grant_id")]
        if (grant == null || grant.optStr("scope_id") != scopeId) throw ApiError(403, "consent_required", "No consent for this upload")
        val clientAssetId = body.str("client_asset_id")
        uploads.values.firstOrNull { it.scopeId == scopeId && it.clientAssetId == clientAssetId && it.sha256 == sha }
            ?.let { return obj("upload_session" to it.json()) }
        val upload = UploadSession(nextId("up"), scopeType, scopeId, clientAssetId, body.optStr("file_name") ?: clientAssetId, size, sha, mime)
        uploads[upload.id] = upload
        return obj("upload_session" to upload.json())
    }

    fun getUpload(call: Call): JsonObject {
        val upload = upload(call.p("u"))
        upload.ingestJobId?.let(jobs::get)?.takeIf { it.active }?.let(::advance)
        return obj("upload_session" to upload.json())
    }

    fun createGeneration(call: Call): JsonObject {
        val upload = upload(call.p("u"))
        if (upload.status !in setOf("open", "uploading", "ready_to_complete")) throw ApiError(409, "upload_not_writable", "The upload is ${upload.status}")
        val expected = call.body["expected_current_generation_id"]
            ?: throw ApiError(400, "invalid_request", "expected_current_generation_id is required", "correct_input")
        if (expected !is JsonNull && expected !is kotlinx.serialization.json.JsonPrimitive) throw ApiError(400, "invalid_request", "Bad generation id")
        if ((expected as? kotlinx.serialization.json.JsonPrimitive)?.takeUnless { it is JsonNull }?.content != upload.currentGenerationId) {
            throw ApiError(409, "generation_conflict", "Another generation is current")
        }
        val generationId = nextId("gen")
        upload.generations[generationId] = null
        upload.currentGenerationId = generationId
        upload.content = null
        upload.status = "uploading"
        return obj("generation" to obj("id" to generationId, "object_version" to null))
    }

    fun putContent(call: Call): Reply {
        val upload = upload(call.p("u"))
        val generationId = call.p("g")
        if (generationId != upload.currentGenerationId) throw ApiError(409, "generation_conflict", "The generation is not current")
        val declared = call.header("X-Content-SHA256")
        val actual = StandInMedia.sha256Hex(call.raw)
        if (declared != actual) throw ApiError(400, "checksum_mismatch", "X-Content-SHA256 does not match the bytes")
        if (actual != upload.sha256 || call.raw.size.toLong() != upload.sizeBytes) {
            throw ApiError(422, "content_mismatch", "The bytes are not the file that was announced")
        }
        val objectVersion = "ov-${actual.take(16)}"
        upload.content = call.raw
        upload.generations[generationId] = objectVersion
        upload.status = "ready_to_complete"
        return Reply(200, obj("generation" to obj("id" to generationId, "object_version" to objectVersion)))
    }

    fun completeUpload(call: Call): JsonObject {
        val upload = upload(call.p("u"))
        val body = call.body
        val generationId = body.str("generation_id")
        if (upload.status == "ingesting" || upload.status == "ready") {
            return obj("upload_session" to upload.json(), "job" to obj("id" to upload.ingestJobId))
        }
        if (upload.status != "ready_to_complete" || generationId != upload.currentGenerationId ||
            upload.generations[generationId] != body.str("object_version")
        ) throw ApiError(409, "upload_incomplete", "The content of this generation was not uploaded")
        if (body.str("sha256") != upload.sha256 || body.long("size_bytes") != upload.sizeBytes) {
            throw ApiError(422, "content_mismatch", "The digest or size differs")
        }
        upload.status = "ingesting"
        val job = newJob("media_ingest", upload.scopeId.takeIf { upload.scopeType == "project" },
            sessionId = upload.scopeId.takeIf { upload.scopeType == "creation_session" })
        upload.ingestJobId = job.id
        job.onSucceeded = {
            val asset = Asset(nextId("ast"), upload.fileName, upload.mimeType, upload.content!!, upload.clientAssetId)
            assets[asset.id] = asset
            upload.assetId = asset.id
            upload.status = "ready"
        }
        return obj("upload_session" to upload.json(), "job" to obj("id" to job.id))
    }

    fun bindAsset(call: Call): JsonObject {
        val project = project(call.p("p"))
        checkRevision(project, call.body.long("expected_revision"))
        val assetId = call.body.str("asset_id")
        val upload = uploads.values.firstOrNull { it.assetId == assetId }
        if (assets[assetId] == null || upload == null || upload.scopeId != project.id) {
            throw ApiError(422, "asset_not_ready", "The asset is not an uploaded asset of this project")
        }
        if (assetId !in project.assetIds) {
            if (project.assetIds.size >= 70) throw ApiError(422, "too_many_assets", "At most 70 assets")
            project.assetIds += assetId
        }
        val draft = commitDraft(project, project.draft.scenes)
        return obj("revision" to obj("id" to draft.id, "revision" to draft.revision))
    }

    fun assetAccess(call: Call): JsonObject {
        val asset = assets[call.p("a")] ?: throw ApiError(404, "asset_not_found", "No such asset")
        val expiresAt = expiry(10)
        return obj(
            "request_id" to call.requestId, "url" to signedUrl("assets", asset.id, expiresAt), "mime_type" to asset.mimeType,
            "content_length" to asset.bytes.size, "range_supported" to true, "expires_at" to expiresAt.toString(),
            "sha256" to asset.sha256,
        )
    }

    /** Serves a signed media URL's bytes, with Range support. */
    fun media(call: Call): Reply {
        val kind = call.p("kind")
        val file = call.p("file")
        val expires = call.query["expires"]?.toLongOrNull() ?: throw ApiError(403, "invalid_signature", "The URL is not signed")
        if (call.query["sig"] != StandInMedia.hmacHex(secret, "$kind/$file|$expires")) {
            throw ApiError(403, "invalid_signature", "The signature does not match")
        }
        if (Instant.now().epochSecond > expires) throw ApiError(403, "url_expired", "The URL expired", "refresh_url")
        val id = file.substringBeforeLast('.')
        val (bytes, mime) = when (kind) {
            "previews" -> (previews[id]?.image ?: throw ApiError(404, "not_found", "No such preview")) to "image/png"
            "versions" -> (versions[id]?.video ?: throw ApiError(404, "not_found", "No such version")) to "video/mp4"
            "assets" -> assets[id]?.let { it.bytes to it.mimeType } ?: throw ApiError(404, "not_found", "No such asset")
            else -> throw ApiError(404, "not_found", "No such media")
        }
        return rangeReply(call, bytes, mime)
    }

    private fun rangeReply(call: Call, bytes: ByteArray, mime: String): Reply {
        val range = call.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, bytes = bytes, contentType = mime, headers = mapOf("Accept-Ranges" to "bytes"))
        val (first, last) = range.destructured
        val start = if (first.isEmpty()) maxOf(0, bytes.size - (last.toIntOrNull() ?: 0)) else first.toInt()
        val end = if (first.isEmpty() || last.isEmpty()) bytes.size - 1 else minOf(last.toInt(), bytes.size - 1)
        if (start >= bytes.size || start > end) {
            return Reply(416, bytes = ByteArray(0), contentType = mime, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        }
        return Reply(206, bytes = bytes.copyOfRange(start, end + 1), contentType = mime,
            headers = mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/${bytes.size}"))
    }

    // ---------------------------------------------------------------- ideas, stories, favourites

    fun listIdeas(call: Call): JsonObject =
        page(
            ideas.values.filter { it.sourceType == "curated" || it.creationSessionId?.let(sessions::containsKey) == true }
                .map { it.json() },
            call.query["cursor"], call.query["limit"],
        )

    fun getIdea(call: Call): JsonObject = obj("idea" to ideaOf(call.p("id")).json())

    fun listFavorites(call: Call): JsonObject =
        page(ideas.values.filter { it.favoritedAt != null }.sortedByDescending { it.favoritedAt }
            .map { obj("idea" to it.json(), "favorited_at" to it.favoritedAt) }, call.query["cursor"], call.query["limit"])

    fun putFavorite(call: Call): JsonObject {
        val idea = ideaOf(call.p("id"))
        if (idea.favoritedAt == null) idea.favoritedAt = now()
        return obj("favorite" to obj("idea" to idea.json(), "favorited_at" to idea.favoritedAt))
    }

    fun deleteFavorite(call: Call): JsonObject {
        ideaOf(call.p("id")).favoritedAt = null
        return obj("status" to "deleted")
    }

    private fun storyMediaUrl(story: Story, cardId: String) = "stories/${story.id}/media/$cardId"

    private fun storySummary(story: Story) = obj(
        "story_id" to story.id, "title" to story.title, "available" to true, "card_count" to story.cards.size,
        "media_count" to story.cards.size, "cover_preview_url" to storyMediaUrl(story, story.cards.first().first) + "/preview",
        "cover_media_url" to storyMediaUrl(story, story.cards.first().first), "cover_card_id" to story.cards.first().first,
    )

    fun listStories(call: Call): JsonObject = obj("items" to stories.values.map(::storySummary), "issues" to emptyList<Any>(),
        "request_id" to call.requestId)

    fun getStory(call: Call): JsonObject {
        val story = story(call.p("id"))
        return JsonObject(storySummary(story) + obj(
            "cards" to story.cards.map { (cardId, fileName) ->
                obj("card_id" to cardId, "available" to true, "metadata" to obj("story_title" to story.title),
                    "media" to obj("file_name" to fileName, "relative_path" to "${story.id}/$fileName", "media_type" to "image/jpeg",
                        "preview_url" to storyMediaUrl(story, cardId) + "/preview", "media_url" to storyMediaUrl(story, cardId)))
            },
            "cover" to obj("primary_card_id" to story.cards.first().first, "candidate_card_ids" to story.cards.map { it.first },
                "selector_version" to "stand-in-1"),
        ))
    }

    fun storyMedia(call: Call, preview: Boolean): Reply {
        val story = story(call.p("id"))
        val card = story.cards.firstOrNull { it.first == call.p("card") } ?: throw ApiError(404, "card_not_found", "No such card")
        val bytes = if (preview) StandInMedia.jpeg("${story.id}/${card.first}", 90, 160)
        else StandInMedia.jpeg("${story.id}/${card.first}", 360, 640)
        return Reply(200, bytes = bytes, contentType = "image/jpeg")
    }

    fun listStoryFavorites(call: Call): JsonObject =
        page(stories.values.filter { it.favoritedAt != null }.sortedByDescending { it.favoritedAt }
            .map { obj("story" to storySummary(it), "favorited_at" to it.favoritedAt) }, call.query["cursor"], call.query["limit"])

    fun putStoryFavorite(call: Call): JsonObject {
        val story = story(call.p("id"))
        if (story.favoritedAt == null) story.favoritedAt = now()
        return obj("favorite" to obj("story" to storySummary(story), "favorited_at" to story.favoritedAt))
    }

    fun deleteStoryFavorite(call: Call): JsonObject {
        story(call.p("id")).favoritedAt = null
        return obj("status" to "deleted")
    }

    // ---------------------------------------------------------------- notifications, profiles, audio

    fun listNotifications(call: Call): JsonObject =
        page(notifications.reversed().map { it.json() }, call.query["cursor"], call.query["limit"])

    fun readNotification(call: Call): JsonObject {
        val notification = notifications.firstOrNull { it.id == call.p("id") } ?: throw ApiError(404, "notification_not_found", "No such notification")
        if (notification.readAt == null) notification.readAt = now()
        return obj("notification" to notification.json())
    }

    private fun profile(call: Call) = modelProfiles[call.p("role")] ?: throw ApiError(404, "profile_not_found", "Roles are director and video")

    fun getProfile(call: Call): JsonObject = profile(call).json()

    fun patchProfile(call: Call): JsonObject {
        val profile = profile(call)
        val body = call.body
        for (field in body.strings("reset_fields")) when (field) {
            "base_url" -> profile.baseUrl = null
            "api_key" -> profile.apiKey = null
            "model" -> profile.model = null
            "parameters" -> profile.parameters = null
            else -> throw ApiError(422, "invalid_reset_field", "Unknown field $field")
        }
        body.optStr("base_url")?.let { url ->
            if (!Regex("^https?://[^\\s/]+(/\\S*)?$").matches(url)) throw ApiError(422, "invalid_base_url", "base_url must be an http(s) URL")
            profile.baseUrl = url
        }
        body.optStr("model")?.let { profile.model = it.ifBlank { throw ApiError(422, "invalid_model", "model is blank") } }
        body.optStr("api_key")?.let { profile.apiKey = it.ifBlank { null } }
        (body["parameters"] as? JsonObject)?.let { sent ->
            profile.parameters = JsonObject(profile.json().getValue("parameters") as JsonObject + sent)
        }
        profile.revision++
        return profile.json()
    }

    /** Checks the profile's settings; the stand-in calls no model, so a sound profile is only "configuration_valid". */
    fun testProfile(call: Call): JsonObject {
        val profile = profile(call).json()
        val checks = listOf(
            "base_url" to Regex("^https?://").containsMatchIn(profile.str("base_url")),
            "model" to profile.str("model").isNotBlank(),
            "api_key" to (profile.optBool("api_key_configured") == true),
        )
        val failed = checks.firstOrNull { !it.second }
        return obj(
            "status" to if (failed == null) "configuration_valid" else "failed",
            "message" to if (failed == null) "配置有效（替身服务器不调用模型）" else "缺少或无效：${failed.first}",
            "checks" to checks.map { obj("name" to it.first, "passed" to it.second) },
            "error_code" to failed?.let { "invalid_${it.first}" },
        )
    }

    fun bgmTracks(call: Call): JsonObject = obj("request_id" to call.requestId, "items" to bgmTracks)

    // ---------------------------------------------------------------- tagging

    private class TaggingState {
        var version = 0L
        val clusters = LinkedHashMap<String, JsonObject>()
    }

    fun putAnalysis(call: Call): JsonObject {
        val asset = assets[call.p("a")] ?: throw ApiError(404, "asset_not_found", "No such asset")
        if (call.body.str("source_sha256") != asset.sha256) throw ApiError(409, "source_changed", "The analysis is of other bytes")
        if (call.body.str("status") !in setOf("succeeded", "continued_without_analysis")) throw ApiError(422, "invalid_status", "Unknown status")
        asset.analysisRevision++
        return obj("asset_id" to asset.id, "analysis_revision" to asset.analysisRevision)
    }

    fun getTaggingLibrary(): JsonObject = obj("version" to tagging.version, "clusters" to tagging.clusters.values.toList())

    fun putTaggingLibrary(call: Call): JsonObject {
        if (call.body.long("expected_version") != tagging.version) throw ApiError(409, "library_version_conflict", "The library changed")
        val upserts = call.body.objects("upserts")
        if (upserts.size > 200) throw ApiError(422, "too_many_clusters", "At most 200 clusters a batch")
        call.body.strings("deleted_cluster_ids").forEach { tagging.clusters.remove(it) }
        upserts.forEach { tagging.clusters[it.str("cluster_id")] = it }
        tagging.version++
        return getTaggingLibrary()
    }

    fun startAnalyses(call: Call): JsonObject {
        val assetIds = call.body.strings("asset_ids")
        if (assetIds.isEmpty() || assetIds.size > 70) throw ApiError(400, "invalid_assets", "1 to 70 assets are needed")
        val items = assetIds.map { id -> assets[id] ?: throw ApiError(422, "asset_not_found", "No asset $id") }
        val job = newJob("tagging_analysis", null)
        analyses[job.id] = obj("scope_id" to call.body.str("scope_id"), "asset_ids" to items.map { it.id })
        return analysisJson(job)
    }

    fun getAnalysis(call: Call): JsonObject {
        val job = job(call.p("j")).takeIf { it.id in analyses } ?: throw ApiError(404, "job_not_found", "No such analysis")
        if (job.active) advance(job)
        return analysisJson(job)
    }

    private fun analysisJson(job: Job): JsonObject {
        val request = analyses.getValue(job.id)
        val status = if (job.status == "canceled") "failed" else job.status
        return obj("job" to obj(
            "id" to job.id, "scope_id" to request.str("scope_id"), "status" to status,
            "model_version" to "server-subjects-blazeface-mbf512-efficientdet-pet30-v1",
            "items" to request.strings("asset_ids").mapNotNull(assets::get).map { asset ->
                obj("asset_id" to asset.id, "source_sha256" to asset.sha256, "status" to status,
                    "width" to (asset.width ?: 1), "height" to (asset.height ?: 1),
                    // The stand-in has no detector: it finds no subjects and tags the kind of media.
                    "subjects" to emptyList<Any>(), "tags" to if (status == "succeeded") listOf(asset.mediaType) else emptyList(),
                    "failure_code" to null)
            },
        ))
    }

    // ---------------------------------------------------------------- templates

    private class Template(
        val id: String,
        val sourceProjectId: String,
        val structure: String,
        val rhythm: String,
        val mediaRequirements: List<String>,
        val scenes: List<Scene>,
        val createdAt: String,
    ) {
        fun json() = obj("id" to id, "structure" to structure, "rhythm" to rhythm, "media_requirements" to mediaRequirements,
            "schema_version" to "1", "created_at" to createdAt)
    }

    private val templates = LinkedHashMap<String, Template>()

    fun listTemplates(call: Call): JsonObject =
        page(templates.values.map { it.json() }, call.query["cursor"], call.query["limit"])

    fun getTemplate(call: Call): JsonObject =
        obj("template" to (templates[call.p("id")] ?: throw ApiError(404, "template_not_found", "No such template")).json())

    /** Saves a project's storyboard as a template: its structure, rhythm and one media slot a requirement. */
    fun createTemplate(call: Call): JsonObject {
        val project = project(call.body.str("source_project_id"))
        if (project.draft.scenes.isEmpty()) throw ApiError(422, "empty_storyboard", "The project has no scenes to keep")
        val requirements = call.body.strings("media_requirements")
        if (requirements.isEmpty()) throw ApiError(422, "invalid_media_requirements", "At least one media requirement is needed")
        val template = Template(nextId("tpl"), project.id, call.body.str("structure"), call.body.str("rhythm"), requirements,
            project.draft.scenes, now())
        templates[template.id] = template
        return obj("template" to obj("id" to template.id, "schema_version" to "1"))
    }

    /** A project from a template: the template's scenes less the removed slots, filled with the session's uploads. */
    fun createProjectFromTemplate(call: Call): JsonObject {
        val template = templates[call.p("id")] ?: throw ApiError(404, "template_not_found", "No such template")
        val session = session(call.body.str("creation_session_id"))
        if (session.status != "open") throw ApiError(409, "creation_session_closed", "The session is ${session.status}")
        if (call.body.long("expected_creation_session_version") != session.version) {
            throw ApiError(409, "creation_session_version_conflict", "The session changed", "refresh")
        }
        val title = call.body.str("title").trim().take(120)
        val removed = (call.body["removed_requirement_indexes"] as? JsonArray)?.map { it.jsonPrimitive.content.toInt() }.orEmpty().toSet()
        if (removed.any { it !in template.mediaRequirements.indices }) throw ApiError(422, "invalid_requirement_index", "No such requirement")
        val slots = template.mediaRequirements.indices.filter { it !in removed }
        if (slots.isEmpty()) throw ApiError(422, "no_requirements_left", "Every requirement was removed")
        val project = Project(nextId("prj"), title, "template", template.id, null)
        project.updatedAt = now()
        project.assetIds += uploads.values.filter { it.scopeId == session.id && it.assetId != null }.mapNotNull { it.assetId }
        val scenes = slots.mapIndexed { index, slot ->
            val source = template.scenes.getOrNull(slot)
            val asset = project.assetIds.getOrNull(index)?.let(assets::get)
            Scene(nextId("scn"), index, source?.title ?: template.mediaRequirements[slot], source?.description ?: template.mediaRequirements[slot],
                source?.narration.orEmpty(), source?.targetDurationMs ?: 3_000, "KEEP_ORIGINAL", "NONE",
                listOfNotNull(asset?.let { Binding(nextId("bnd"), it.id, "primary_visual", 0) }))
        }
        project.revisions += Draft(nextId("rev"), 1, "${template.structure}（${template.rhythm}）", null, scenes)
        projects[project.id] = project
        session.status = "consumed"
        session.consumedByProjectId = project.id
        return obj("project" to project.json())
    }

    // ---------------------------------------------------------------- demo profile

    fun demoProfile(call: Call): JsonObject {
        val profile = call.query["profile"] ?: "baseline"
        if (profile != "baseline") throw ApiError(404, "profile_not_found", "Only the baseline profile exists")
        return obj(
            "profile" to profile, "request_id" to call.requestId,
            "ideas" to obj("items" to ideas.values.filter { it.sourceType == "curated" }.map { it.json() }, "next_cursor" to null),
            "favorites" to obj("items" to ideas.values.filter { it.favoritedAt != null }.map { obj("idea" to it.json(), "favorited_at" to it.favoritedAt) }),
            "projects" to obj("items" to projects.values.map { it.json() }, "next_cursor" to null),
            "notifications" to obj("items" to notifications.reversed().map { it.json() }),
            "capabilities" to capabilities(call.requestId),
            "workspaces" to projects.values.map { project ->
                val read = Call("GET", mapOf("p" to project.id), emptyMap(), JsonObject(emptyMap()), ByteArray(0),
                    call.exchange, null, call.requestId)
                val snapshot = workspace(read)
                obj("project_id" to project.id, "snapshot" to JsonObject(snapshot.mapValues { (name, value) ->
                    if (value is JsonObject && "items" in value) JsonObject(value + ("next_cursor" to JsonNull)) else value
                }))
            },
        )
    }

    companion object {
        const val PAGE = 100
        const val MAX_SCENES = 20
        const val STREAM_STEP_MS = 150L
        const val PREVIEW_PURPOSE = "preview_generation"
        const val CRITIQUE_PURPOSE = "version_critique"
        val OUTPUT_SPEC = obj("container" to "mp4", "aspect_ratio" to "9:16", "width" to 1080, "height" to 1920, "fps" to 30,
            "video_codec" to "h264", "audio_codec" to "aac")
    }
}

/** Every endpoint the stand-in answers, relative to its base URL. */
internal val ROUTES: List<Route> = listOf(
    // The access-session handshake.
    Route("POST", "auth/challenges", Auth.NONE) { identity.challenge(it.body) },
    Route("POST", "auth/bootstrap", Auth.NONE) { identity.bootstrap(it.body) },
    Route("POST", "auth/recover", Auth.NONE) { identity.recover(it.body) },
    Route("POST", "auth/refresh", Auth.NONE) { identity.refresh(it.body) },
    Route("POST", "auth/key-rotations", Auth.BEARER) { identity.rotateKey(it.ownerId!!, it.body) },
    Route("POST", "auth/revoke", Auth.BEARER) { identity.revoke(it.bearer) },
    Route("GET", "capabilities", Auth.BEARER) { capabilities(it.requestId) },
    // Projects, workspace, planning.
    Route("GET", "projects", Auth.BEARER) { listProjects(it) },
    Route("POST", "projects", Auth.BEARER) { createProject(it) },
    Route("GET", "projects/{p}/workspace", Auth.BEARER) { workspace(it) },
    Route("GET", "projects/{p}/workspace/pages", Auth.BEARER) { workspacePage(it) },
    Route("GET", "projects/{p}/planning-events", Auth.BEARER, stream = true) { error("streamed") },
    Route("POST", "projects/{p}/initial-story-plan", Auth.BEARER) { initialStoryPlan(it) },
    Route("POST", "projects/{p}/messages", Auth.BEARER) { sendMessage(it) },
    Route("POST", "projects/{p}/draft-revisions", Auth.BEARER) { createDraftRevision(it) },
    Route("POST", "projects/{p}/draft-revisions/restore", Auth.BEARER) { restoreDraftRevision(it) },
    Route("POST", "projects/{p}/draft-revisions/from-version", Auth.BEARER) { draftFromVersion(it) },
    Route("POST", "proposals/{id}/accept", Auth.BEARER) { acceptProposal(it) },
    Route("POST", "proposals/{id}/reject", Auth.BEARER) { rejectProposal(it) },
    // Previews and candidates.
    Route("POST", "projects/{p}/preview-quotes", Auth.BEARER) { previewQuote(it) },
    Route("POST", "projects/{p}/preview-jobs", Auth.BEARER) { submitPreview(it) },
    Route("GET", "previews/{id}", Auth.BEARER) { getPreview(it) },
    Route("POST", "previews/{id}/adoptions", Auth.BEARER) { adoptPreview(it) },
    Route("GET", "projects/{p}/scenes/{s}/candidates", Auth.BEARER) { listCandidates(it) },
    Route("POST", "projects/{p}/scenes/{s}/candidate-jobs", Auth.BEARER) { redoCandidate(it) },
    Route("POST", "scene-candidates/{id}/selections", Auth.BEARER) { selectCandidate(it) },
    // Generation, jobs, versions.
    Route("POST", "projects/{p}/generation-quotes", Auth.BEARER) { generationQuote(it) },
    Route("POST", "projects/{p}/generation-jobs", Auth.BEARER) { submitGeneration(it) },
    Route("GET", "jobs/{j}", Auth.BEARER) { getJob(it) },
    Route("POST", "jobs/{j}/cancel", Auth.BEARER) { cancelJob(it) },
    Route("POST", "jobs/{j}/recovery-quotes", Auth.BEARER) { recoveryQuote(it) },
    Route("POST", "jobs/{j}/retry", Auth.BEARER) { retryJob(it) },
    Route("POST", "versions/{v}/playback-sessions", Auth.BEARER) { playbackSession(it) },
    Route("GET", "versions/{v}/cover", Auth.BEARER) { cover(it) },
    Route("POST", "versions/{v}/edit-quotes", Auth.BEARER) { editQuote(it) },
    Route("POST", "versions/{v}/edits", Auth.BEARER) { submitEdit(it) },
    Route("GET", "versions/{v}/cut-revisions/latest", Auth.BEARER) { latestCut(it) },
    Route("POST", "versions/{v}/cut-revisions/initialize", Auth.BEARER) { initializeCut(it) },
    Route("POST", "versions/{v}/cut-revisions", Auth.BEARER) { createCut(it) },
    Route("POST", "versions/{v}/cut-revisions/{rev}/export-quotes", Auth.BEARER) { cutExportQuote(it) },
    Route("POST", "versions/{v}/cut-revisions/{rev}/adapt-current-takes", Auth.BEARER) { adaptCut(it) },
    Route("POST", "versions/{v}/cut-revisions/{rev}/exports", Auth.BEARER) { cutExport(it) },
    Route("POST", "versions/{v}/critique-quotes", Auth.BEARER) { critiqueQuote(it) },
    Route("POST", "versions/{v}/critique-jobs", Auth.BEARER) { critiqueJob(it) },
    Route("GET", "versions/{v}/critique", Auth.BEARER) { critique(it) },
    Route("POST", "consent-grants", Auth.BEARER) { consentGrant(it) },
    // Creation sessions and uploads.
    Route("POST", "creation-sessions", Auth.BEARER) { createSession(it) },
    Route("GET", "creation-sessions/{s}", Auth.BEARER) { getSession(it) },
    Route("PATCH", "creation-sessions/{s}", Auth.BEARER) { patchSession(it) },
    Route("DELETE", "creation-sessions/{s}", Auth.BEARER) { cancelSession(it) },
    Route("POST", "creation-sessions/{s}/understanding-jobs", Auth.BEARER) { understandingJob(it) },
    Route("GET", "creation-sessions/{s}/understanding-runs", Auth.BEARER) { understandingRuns(it) },
    Route("POST", "creation-sessions/{s}/idea-jobs", Auth.BEARER) { ideaJob(it) },
    Route("GET", "creation-sessions/{s}/ideas", Auth.BEARER) { sessionIdeas(it) },
    Route("POST", "creation-sessions/{s}/ideas/{i}/question-jobs", Auth.BEARER) { questionJob(it) },
    Route("GET", "creation-sessions/{s}/jobs/{j}", Auth.BEARER) { sessionJob(it) },
    Route("POST", "creation-sessions/{s}/upload-sessions", Auth.BEARER) { createUploadSession(it, "creation_session") },
    Route("POST", "projects/{p}/upload-sessions", Auth.BEARER) { createUploadSession(it, "project") },
    Route("GET", "upload-sessions/{u}", Auth.BEARER) { getUpload(it) },
    Route("POST", "upload-sessions/{u}/generations", Auth.BEARER) { createGeneration(it) },
    Route("PUT", "upload-sessions/{u}/generations/{g}/content", Auth.BEARER) { putContent(it) },
    Route("POST", "upload-sessions/{u}/complete", Auth.BEARER) { completeUpload(it) },
    Route("POST", "projects/{p}/assets", Auth.BEARER) { bindAsset(it) },
    Route("POST", "assets/{a}/access-sessions", Auth.BEARER) { assetAccess(it) },
    // Ideas, stories, favourites.
    Route("GET", "ideas", Auth.BEARER) { listIdeas(it) },
    Route("GET", "ideas/{id}", Auth.BEARER) { getIdea(it) },
    Route("GET", "favorites", Auth.BEARER) { listFavorites(it) },
    Route("PUT", "favorites/{id}", Auth.BEARER) { putFavorite(it) },
    Route("DELETE", "favorites/{id}", Auth.BEARER) { deleteFavorite(it) },
    Route("GET", "stories", Auth.NONE) { listStories(it) },
    Route("GET", "stories/{id}", Auth.NONE) { getStory(it) },
    Route("GET", "stories/{id}/media/{card}", Auth.NONE) { storyMedia(it, preview = false) },
    Route("GET", "stories/{id}/media/{card}/preview", Auth.NONE) { storyMedia(it, preview = true) },
    Route("GET", "story-favorites", Auth.BEARER) { listStoryFavorites(it) },
    Route("PUT", "story-favorites/{id}", Auth.BEARER) { putStoryFavorite(it) },
    Route("DELETE", "story-favorites/{id}", Auth.BEARER) { deleteStoryFavorite(it) },
    // Notifications, model profiles, audio, tagging.
    Route("GET", "notifications", Auth.BEARER) { listNotifications(it) },
    Route("POST", "notifications/{id}/read", Auth.BEARER) { readNotification(it) },
    Route("GET", "model-profiles/{role}", Auth.BEARER) { getProfile(it) },
    Route("PATCH", "model-profiles/{role}", Auth.BEARER) { patchProfile(it) },
    Route("POST", "model-profiles/{role}/test", Auth.BEARER) { testProfile(it) },
    Route("GET", "audio/bgm-tracks", Auth.BEARER) { bgmTracks(it) },
    Route("PUT", "assets/{a}/analysis", Auth.BEARER) { putAnalysis(it) },
    Route("GET", "tagging/library", Auth.BEARER) { getTaggingLibrary() },
    Route("PUT", "tagging/library", Auth.BEARER) { putTaggingLibrary(it) },
    Route("POST", "tagging/analyses", Auth.BEARER) { startAnalyses(it) },
    Route("GET", "tagging/analyses/{j}", Auth.BEARER) { getAnalysis(it) },
    // Templates.
    Route("GET", "templates", Auth.BEARER) { listTemplates(it) },
    Route("GET", "templates/{id}", Auth.BEARER) { getTemplate(it) },
    Route("POST", "templates", Auth.BEARER) { createTemplate(it) },
    Route("POST", "templates/{id}/projects", Auth.BEARER) { createProjectFromTemplate(it) },
    // Demo profile and signed media.
    Route("GET", "demo/profile", Auth.NONE) { demoProfile(it) },
    Route("GET", "media/{kind}/{file}", Auth.NONE) { media(it) },
)
