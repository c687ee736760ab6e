/*
 * Decides whether a photo selection's uploaded assets and its analysis agree well enough to plan a
 * creation. It prepares them by syncing the analysis and, when analysis runs locally, by restoring
 * and backing up the tagging library. Both prepare overloads reduce their upload state to
 * UploadFacts and run one mutex-guarded pass, so passes on one gate never interleave and they
 * share the cached preparedSnapshot. Between suspending calls the pass re-reads the selection and
 * the analysis, and it answers Success(false) as soon as either has drifted; Success(true) is
 * cached so that an identical later call returns early. Storage and IO exceptions become
 * CreationFailure values instead of escaping.
 */
package me.quanebex.colorprism2.feature.photo

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.TaggingSyncRepository
import me.quanebex.colorprism2.creation.api.creationContext
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.api.tagging.AnalysisClusterMember
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStorageException
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

/**
 * requireSavedSelection turns a selection that no longer matches the upload at the start of a pass
 * into a rejection instead of a quiet false. onPrepared runs once for each successful pass that
 * was not answered from the cache, just before its result is cached.
 */
internal class AnalyzedSelectionPlanningGate(
    private val selection: PhotoSelection,
    private val analysis: PhotoAnalysisRepository,
    private val sync: TaggingSyncRepository,
    private val requireSavedSelection: Boolean = false,
    private val onPrepared: () -> Unit = {},
) : SelectionPlanningGate {
    private data class UploadedAsset(
        val localAssetId: LocalAssetId,
        val sourceSha256: String?,
        val serverAssetId: String?,
    )

    private data class UploadFacts(
        val selectionId: PhotoSelectionId,
        val ready: Boolean,
        val assets: List<UploadedAsset>,
    ) {
        /**
         * True only when the upload is ready and pairs one-to-one, in order, with 1 to 70 local
         * assets. Each pair must share the local id, the SHA-256 must be non-null and equal on
         * both sides, and the server id must be non-blank. No two entries may share a server id:
         * two entries both bound to server id S give a distinct count of 1 against a size of 2, so
         * they fail.
         */
        fun matches(local: List<LocalAsset>): Boolean =
            ready &&
                local.isNotEmpty() && local.size <= 70 && assets.size == local.size &&
                assets.map { it.serverAssetId }.distinct().size == assets.size &&
                assets.zip(local).all { (uploaded, asset) ->
                    uploaded.localAssetId == asset.id &&
                        asset.sha256 != null && asset.sha256 == uploaded.sourceSha256 &&
                        !uploaded.serverAssetId.isNullOrBlank()
                }
    }

    private data class PreparedSnapshot(
        val upload: UploadFacts,
        val selected: List<LocalAsset>,
        val analysis: SelectionAnalysisState,
        val library: List<AnalysisLibraryCluster>,
    )

    // Holds the last successful preparation and is read and written only inside preparationMutex.
    // It is null until a pass succeeds, and it is cleared before a library restore.
    private var preparedSnapshot: PreparedSnapshot? = null
    private val preparationMutex = Mutex()

    // A read-only check, taken without the mutex. The album upload must still describe the current
    // selection, and the stored analysis must be ready, unpaused and made with the repository's
    // current model version. An IOException while reading counts as not current.
    override suspend fun isCurrent(upload: AlbumUploadState): Boolean {
        return try {
            val selected = selection.state.value.localAssets.sortedBy { it.selectionOrder }
            val analyzed = analysis.observe(selection.id).first()
            upload.selectionId == selection.id &&
                upload.creationContext != null &&
                upload.matchesContent(selected) &&
                analyzed.selectionId == selection.id &&
                !analyzed.paused &&
                analyzed.matchesReadySelection(selected) &&
                analyzed.assets.all { it.modelVersion == analysis.modelVersion }
        } catch (_: IOException) {
            false
        }
    }

    // Project uploads count as ready only when the overall status is READY and every item is
    // BOUND. Any other state still enters the pass but fails UploadFacts.matches, so it ends as a
    // soft change.
    suspend fun prepare(upload: ProjectAssetUploadState): CreationResult<Boolean> = prepareUploadedAssets(
        UploadFacts(
            upload.selectionId,
            ready = upload.status == ProjectAssetUploadStatus.READY &&
                upload.assets.all { it.status == ProjectAssetUploadItemStatus.BOUND },
            assets = upload.assets.map {
                UploadedAsset(it.localAssetId, it.sourceSha256, it.serverAssetId?.value)
            },
        ),
    )

    // Album uploads count as ready as soon as a creation context exists.
    override suspend fun prepare(upload: AlbumUploadState): CreationResult<Boolean> = prepareUploadedAssets(
        UploadFacts(
            upload.selectionId,
            ready = upload.creationContext != null,
            assets = upload.assets.map { UploadedAsset(it.localAssetId, it.sourceSha256, it.serverAssetId) },
        ),
    )

    // The mutex keeps two callers from syncing, backing up or writing preparedSnapshot at the same
    // time. A storage exception maps to a rejection carrying the free_storage hint, and an
    // IOException maps to Offline.
    private suspend fun prepareUploadedAssets(upload: UploadFacts): CreationResult<Boolean> =
        preparationMutex.withLock {
            try {
                prepareCheckedAssets(upload)
            } catch (_: PhotoAnalysisStorageException) {
                CreationResult.Failure(CreationFailure.Rejected("analysis_storage_failed", null, "free_storage"))
            } catch (_: IOException) {
                CreationResult.Failure(CreationFailure.Offline)
            }
        }

    private suspend fun prepareCheckedAssets(upload: UploadFacts): CreationResult<Boolean> {
        // Recovery happens before the ordered snapshot is taken, and every later currentSelection
        // check compares against that snapshot.
        selection.recover()
        val selected = selection.state.value.localAssets.sortedBy { it.selectionOrder }
        // Re-checked after suspending steps. The ordered assets must still equal the snapshot, and
        // the upload must still match them.
        fun currentSelection() =
            selection.state.value.localAssets.sortedBy { it.selectionOrder } == selected &&
                upload.selectionId == selection.id && upload.matches(selected)
        // Used only for a mismatch found before any analysis or sync work has started.
        fun softChange(): CreationResult<Boolean> = if (requireSavedSelection) {
            CreationResult.Failure(CreationFailure.Rejected("saved_selection_changed", null, "review_selection"))
        } else {
            CreationResult.Success(false)
        }
        fun hardFailure(value: String) =
            CreationResult.Failure(CreationFailure.Rejected(value, null, "review_selection"))
        fun ready(state: SelectionAnalysisState) =
            !state.paused && state.selectionId == selection.id && state.matchesReadySelection(selected) &&
                state.assets.all { it.modelVersion == analysis.modelVersion }
        if (!currentSelection()) return softChange()
        // When analysis runs on uploaded copies, the repository first learns each local asset's
        // server id. requireNotNull holds here because matches already demanded a non-blank server
        // id for every entry.
        if (analysis.usesUploadedAssets) {
            analysis.bindUploadedSelection(
                selection,
                upload.assets.associate { it.localAssetId to requireNotNull(it.serverAssetId) },
            )
            analysis.analyzeSelection(selection)
            if (!currentSelection()) return CreationResult.Success(false)
        }
        var analyzed = analysis.observe(selection.id).first()
        // Paused analysis, or analysis that belongs to another selection, ends the pass without
        // error.
        if (analyzed.paused || analyzed.selectionId != selection.id) return CreationResult.Success(false)
        // The analysis is up to date when it lists the selected assets in the same order, with
        // matching hashes, the current model version and no WAITING or RUNNING entry. Otherwise
        // one more run is requested and its result is re-read.
        val upToDate = analyzed.assets.size == selected.size &&
            selected.zip(analyzed.assets).all { (asset, status) ->
                asset.id == status.localAssetId &&
                    asset.sha256 == status.sourceSha256 &&
                    status.modelVersion == analysis.modelVersion &&
                    status.status !in setOf(PhotoAnalysisStatus.WAITING, PhotoAnalysisStatus.RUNNING)
            }
        if (!upToDate) {
            analysis.analyzeSelection(selection)
            if (!currentSelection()) return CreationResult.Success(false)
            analyzed = analysis.observe(selection.id).first()
        }
        // Guards every later suspension point. The latest analysis must be ready and equal, in
        // fingerprint and in asset list, to the copy this pass is working from.
        suspend fun currentAnalysis(): Boolean {
            if (!currentSelection()) return false
            val latest = analysis.observe(selection.id).first()
            return ready(latest) &&
                latest.fingerprint == analyzed.fingerprint &&
                latest.assets == analyzed.assets
        }
        if (!currentAnalysis()) return CreationResult.Success(false)

        // The candidate borrows the cached library, so this equality covers only the upload, the
        // selection and the analysis. The library is compared on its own further down, for local
        // analysis.
        fun currentPreparedPlan() = PreparedSnapshot(upload, selected, analyzed, preparedSnapshot?.library.orEmpty())
        val cached = preparedSnapshot == currentPreparedPlan()
        // Uploaded-asset analysis only syncs the assets that continued without analysis.
        if (analysis.usesUploadedAssets) {
            if (cached) return CreationResult.Success(true)
            // The index picks the upload entry at the same position as the analysis entry; matches
            // has already put the upload entries in selection order.
            analyzed.assets.forEachIndexed { index, status ->
                if (status.status != PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS) return@forEachIndexed
                if (!currentAnalysis()) return CreationResult.Success(false)
                when (val synced = sync.syncAsset(requireNotNull(upload.assets[index].serverAssetId), status)) {
                    is CreationResult.Failure -> return synced
                    is CreationResult.Success -> Unit
                }
            }
            if (!currentAnalysis()) return CreationResult.Success(false)
            // ensureActive throws if the caller was cancelled, so a cancelled pass never calls
            // onPrepared or records a prepared plan.
            currentCoroutineContext().ensureActive()
            onPrepared()
            preparedSnapshot = PreparedSnapshot(
                upload = upload,
                selected = selected.toList(),
                analysis = analyzed.freezeAnalysis(),
                library = emptyList(),
            )
            return CreationResult.Success(true)
        }
        // An unchanged prepared plan is reused without another restore or backup.
        if (cached && analysis.librarySnapshot() == preparedSnapshot?.library && currentAnalysis()) {
            return CreationResult.Success(true)
        }
        // Cleared before the remote restore, so a pass that fails or returns false from here on
        // leaves nothing cached.
        preparedSnapshot = null
        // The restored result carries the remote clusters and a version, and that version is sent
        // back with the backup.
        val remote = when (val restored = sync.restoreLibrary()) {
            is CreationResult.Failure -> return restored
            is CreationResult.Success -> restored.value
        }
        if (!currentAnalysis()) return CreationResult.Success(false)
        try {
            // Merging the restored clusters locally may throw IllegalArgumentException, which is
            // reported as a member conflict.
            analysis.reconcileRestoredLibrary(remote.clusters)
        } catch (_: IllegalArgumentException) {
            return hardFailure("tagging_member_conflict")
        }

        if (!currentSelection()) return CreationResult.Success(false)
        val refreshed = analysis.observe(selection.id).first()
        // Reconciliation may rewrite the analysis, but the state must still be ready and its
        // fingerprint unchanged.
        if (!ready(refreshed) || refreshed.fingerprint != analyzed.fingerprint) {
            return CreationResult.Success(false)
        }
        // Subjects are compared with their cluster assignment cleared.
        if (refreshed.assets.map { asset -> asset.copy(subjects = asset.subjects.map { it.copy(clusterId = null) }) } !=
            analyzed.assets.map { asset -> asset.copy(subjects = asset.subjects.map { it.copy(clusterId = null) }) }
        ) {
            return CreationResult.Success(false)
        }
        // Adopting the refreshed state keeps the cluster ids set by reconciliation for the sync
        // and the backup below.
        analyzed = refreshed
        selected.forEachIndexed { index, asset ->
            if (!currentAnalysis()) return CreationResult.Success(false)
            val status = analyzed.assets[index]
            // Videos whose analysis is not applicable have nothing to sync.
            if (asset.kind == SelectedMediaKind.VIDEO &&
                status.status == PhotoAnalysisStatus.NOT_APPLICABLE
            ) {
                return@forEachIndexed
            }
            // A missing server id for this position ends the pass softly instead of failing it.
            val serverAssetId = upload.assets[index].serverAssetId ?: return CreationResult.Success(false)
            when (val synced = sync.syncAsset(serverAssetId, status)) {
                is CreationResult.Failure -> return synced
                is CreationResult.Success -> Unit
            }
            if (!currentAnalysis()) return CreationResult.Success(false)
        }
        if (!currentAnalysis()) return CreationResult.Success(false)
        val backupLibrary = analysis.librarySnapshot()
        // The frozen copy is both the basis of the backup and the reference checked after it. If
        // the local library changes while the backup is in flight, the comparison below fails and
        // nothing is cached.
        val backupLibraryFingerprint = backupLibrary.freezeLibrary()
        if (!currentAnalysis()) return CreationResult.Success(false)
        val scoped = try {
            scopedLibraryBackup(backupLibraryFingerprint, remote.clusters, analyzed.assets)
        } catch (_: IllegalArgumentException) {
            return hardFailure("tagging_member_conflict")
        }
        if (!currentAnalysis()) return CreationResult.Success(false)
        // A failure from the backup is returned to the caller unchanged.
        when (val backedUp = sync.backupLibrary(scoped, remote.version)) {
            is CreationResult.Failure -> return backedUp
            is CreationResult.Success -> Unit
        }
        if (!currentAnalysis()) return CreationResult.Success(false)
        val afterLibrary = analysis.librarySnapshot()
        // Compares the pre-backup copy with a fresh snapshot; any difference means the backup
        // describes a stale library.
        if (backupLibraryFingerprint != afterLibrary) return CreationResult.Success(false)
        currentCoroutineContext().ensureActive()
        onPrepared()
        preparedSnapshot = PreparedSnapshot(
            upload = upload,
            selected = selected.toList(),
            analysis = analyzed.freezeAnalysis(),
            library = backupLibraryFingerprint,
        )
        return CreationResult.Success(true)
    }

    // Copies the nested bbox and tag lists, so the cached snapshot keeps its values even if the
    // lists handed out by the repository change later.
    private fun SelectionAnalysisState.freezeAnalysis(): SelectionAnalysisState = copy(
        assets = assets.map { asset ->
            asset.copy(
                subjects = asset.subjects.map { it.copy(bbox = it.bbox.toList()) },
                tags = asset.tags.toList(),
            )
        },
    )

    // Copies each member list, so the fingerprint used for comparisons is detached from the
    // repository's lists.
    private fun List<AnalysisLibraryCluster>.freezeLibrary(): List<AnalysisLibraryCluster> =
        map { it.copy(members = it.members.toList()) }
}

/**
 * The library to back up: the restored remote clusters, plus the local clusters' members that are
 * subjects of this selection's analysed assets. A member that would stand in two clusters throws
 * IllegalArgumentException.
 */
private fun scopedLibraryBackup(
    library: List<AnalysisLibraryCluster>,
    remote: List<AnalysisLibraryCluster>,
    assets: List<AssetAnalysisSnapshot>,
): List<AnalysisLibraryCluster> {
    // Members are keyed by source hash and local subject id. Assets without a hash contribute no
    // members.
    val analysed = assets.flatMap { asset ->
        val sha256 = asset.sourceSha256 ?: return@flatMap emptyList()
        asset.subjects.map { AnalysisClusterMember(sha256, it.localSubjectId) }
    }.toSet()
    // Insertion order places the remote clusters first, followed by local-only clusters in library
    // order.
    val merged = LinkedHashMap<String, AnalysisLibraryCluster>()
    remote.forEach { merged[it.clusterId] = it }
    // Local clusters keep only members analysed in this selection. For example, remote A holding
    // (h,1) plus local A holding analysed (h,2) and unanalysed (h,3) gives A with (h,1) and (h,2).
    library.forEach { cluster ->
        val members = cluster.members.filter { it in analysed }
        if (members.isEmpty()) return@forEach
        val existing = merged[cluster.clusterId]
        merged[cluster.clusterId] = existing?.copy(members = (existing.members + members).distinct())
            ?: cluster.copy(members = members)
    }
    // A member may appear under only one cluster id. Remote A holding (h,1) and local B keeping
    // analysed (h,1) make put return A while B is being processed, so require throws. Repeats
    // inside the same cluster pass.
    val owners = HashMap<AnalysisClusterMember, String>()
    merged.values.forEach { cluster ->
        cluster.members.forEach { member ->
            val owner = owners.put(member, cluster.clusterId)
            require(owner == null || owner == cluster.clusterId) { "subject is a member of two clusters" }
        }
    }
    return merged.values.toList()
}
