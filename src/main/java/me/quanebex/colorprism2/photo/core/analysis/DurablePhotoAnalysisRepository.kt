/*
 * Keeps on-device photo analysis results in a key/value store and turns them into per-selection
 * analysis state that observers can collect. analyzeSelection walks a selection's assets in
 * selection order. For each one it writes a RUNNING record into the "cache" namespace, keyed by
 * model version and SHA-256, then runs extraction, saves the final snapshot and rebuilds the state
 * through publish, which pushes it into the selection's MutableStateFlow returned by observe.
 * Analysis, retry, continue-without-analysis, library and cluster operations run under one Mutex.
 * setPaused, observe and cachedLibrarySnapshot do not take it, so the flows map is guarded with
 * synchronized and the paused flag is volatile.
 */
package me.quanebex.colorprism2.photo.core.analysis

import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.ExtractedPhotoFeatures
import me.quanebex.colorprism2.photo.api.tagging.OnDevicePhotoExtractor
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisException
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

/**
 * By default photoDigest throws IOException, so analyzeLibraryBatch records "image_load_failed"
 * for every image unless a digest function is supplied; publishPhoto defaults to doing nothing.
 */
internal class DurablePhotoAnalysisRepository(
    private val store: AnalysisStore,
    internal val extractor: OnDevicePhotoExtractor,
    private val photoDigest: suspend (Photo) -> String = { throw IOException("Photo digest unavailable") },
    private val publishPhoto: suspend (Photo, AssetAnalysisSnapshot) -> Unit = { _, _ -> },
) : PhotoAnalysisRepository {
    // Mutex is not reentrant, which is why retry releases it before calling analyzeSelection,
    // which locks it again.
    private val mutex = Mutex()
    // Flows are created lazily with an empty fingerprint, which observe treats as the sign that
    // the stored state has not been loaded yet.
    private val flows = mutableMapOf<PhotoSelectionId, MutableStateFlow<SelectionAnalysisState>>()
    // Holds the last selection given to analyzeSelection for each id; without an entry,
    // continueWithoutAnalysis still writes its decision but cannot republish.
    private val selections = mutableMapOf<PhotoSelectionId, PhotoSelection>()
    // Null means the stored setting has not been read yet; after the first read the value is
    // served from memory.
    @Volatile private var paused: Boolean? = null

    override val modelVersion: String get() = extractor.modelVersion
    // Synchronized on the map because setPaused touches it without holding the mutex.
    private fun stateFlow(id: PhotoSelectionId) = synchronized(flows) {
        flows.getOrPut(id) { MutableStateFlow(SelectionAnalysisState(id, "", emptyList())) }
    }

    override fun observe(selectionId: PhotoSelectionId): Flow<SelectionAnalysisState> = flow {
        val flow = stateFlow(selectionId)
        val current = flow.value
        // Only a still-unloaded flow is seeded from the stored "selection" record; compareAndSet
        // leaves it untouched if publish has already set a newer state meanwhile.
        if (current.fingerprint.isEmpty()) {
            val stored = store.read("selection", selectionId.value)?.let { AnalysisCodec.selection(it) }
            flow.compareAndSet(current, (stored ?: current).copy(paused = isPaused()))
        }
        emitAll(flow)
    }

    private suspend fun isPaused(): Boolean {
        paused?.let { return it }
        val stored = store.read("settings", "paused")?.firstOrNull() == 1.toByte()
        // A value set while the store was read wins over the stored one.
        return (paused ?: stored).also { paused = it }
    }

    // Iterates over the asset list as it stood on entry, but looks each asset up again in the live
    // state so one that was removed, re-hashed or not yet READY is skipped. The pause check runs
    // before each asset, so pausing takes effect between extractions, not during one.
    override suspend fun analyzeSelection(selection: PhotoSelection) = mutex.withLock {
        selections[selection.id] = selection
        publish(selection)
        for (asset in selection.state.value.localAssets.sortedBy { it.selectionOrder }) {
            if (isPaused()) break
            val current = selection.state.value.localAssets.firstOrNull { it.id == asset.id }
            if (current == null || current.sha256 != asset.sha256 || current.importState != LocalAssetImportState.READY || asset.kind != SelectedMediaKind.IMAGE || !asset.sha256.validSha()) continue
            val sha = requireNotNull(asset.sha256)
            // Records that are SUCCEEDED or FAILED are final and are not extracted again; RUNNING
            // or WAITING records, for example after an interrupted run or a retry, are analyzed
            // anew.
            if (record(sha)?.status in TERMINAL) continue
            // RUNNING is saved and published before extraction so observers see progress; the
            // result saved below overwrites it.
            saveRecord(AssetAnalysisSnapshot(asset.id, sha, extractor.modelVersion, PhotoAnalysisStatus.RUNNING))
            publish(selection)
            saveRecord(extract(asset.id, sha) { DurablePhotoAnalysisRepositoryCompletion(selection, asset, sha, this@DurablePhotoAnalysisRepository)() })
            publish(selection)
        }
        publish(selection)
    }

    // Validation runs inside the try, so a zero width or height (a failed require throws
    // IllegalArgumentException) becomes a FAILED snapshot with "analysis_invalid_result".
    // Cancellation is rethrown so it never turns into a stored failure.
    private suspend fun extract(id: LocalAssetId, sha: String, action: suspend () -> ExtractedPhotoFeatures): AssetAnalysisSnapshot {
        val features = try {
            action().also { require(it.width > 0 && it.height > 0); IncrementalSubjectMatcher.validateSubjects(it.subjects) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: PhotoAnalysisException) {
            return failed(id, sha, error.failureCode)
        } catch (error: IOException) {
            return failed(id, sha, "image_load_failed")
        } catch (error: SecurityException) {
            return failed(id, sha, "image_permission_denied")
        } catch (error: IllegalArgumentException) {
            return failed(id, sha, "analysis_invalid_result")
        }
        // Subject clusters are assigned only for a successful extraction, and at most the first 32
        // tags are kept.
        val clusters = IncrementalSubjectMatcher(store, extractor.modelVersion).assign(sha, features.subjects)
        return AssetAnalysisSnapshot(id, sha, extractor.modelVersion, PhotoAnalysisStatus.SUCCEEDED, features.width, features.height, clusters, features.tags.take(32))
    }

    private fun failed(id: LocalAssetId, sha: String, code: String) = AssetAnalysisSnapshot(id, sha, extractor.modelVersion, PhotoAnalysisStatus.FAILED, failureCode = code)

    // Rebuilds the whole state from the store and repeats until the asset list is the same before
    // and after the store accesses. Status order: VIDEO is NOT_APPLICABLE, an unready asset or bad
    // hash is WAITING, a stored record is reused with this asset's id (records are keyed by
    // content, so two slots holding the same image share one), otherwise WAITING.
    private suspend fun publish(selection: PhotoSelection) {
        while (true) {
            val assets = selection.state.value.localAssets.sortedBy { it.selectionOrder }
            val snapshots = assets.map {
                val stored = it.sha256?.takeIf { sha -> sha.validSha() }?.let { sha -> record(sha) }
                var snapshot = when {
                    it.kind == SelectedMediaKind.VIDEO -> AssetAnalysisSnapshot(it.id, it.sha256, extractor.modelVersion, PhotoAnalysisStatus.NOT_APPLICABLE)
                    it.importState != LocalAssetImportState.READY || !it.sha256.validSha() -> AssetAnalysisSnapshot(it.id, it.sha256, extractor.modelVersion, PhotoAnalysisStatus.WAITING)
                    stored != null -> stored.copy(localAssetId = it.id)
                    else -> AssetAnalysisSnapshot(it.id, it.sha256, extractor.modelVersion, PhotoAnalysisStatus.WAITING)
                }
                val continued = store.read("decision", selection.id.decisionKey(it.id, it.sha256.orEmpty()))?.firstOrNull() == 1.toByte()
                // A decision byte of 1 written by continueWithoutAnalysis shows a FAILED asset as
                // CONTINUED_WITHOUT_ANALYSIS; retry writes 0 to undo this.
                if (snapshot.status == PhotoAnalysisStatus.FAILED && continued) snapshot = snapshot.copy(status = PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS)
                snapshot
            }
            // Hashes each asset's id, hash, order and kind together with the model version, so
            // reordering assets or changing the model yields a new fingerprint.
            val fingerprint = assets.joinToString("|") { "${it.id.value}:${it.sha256}:${it.selectionOrder}:${it.kind}:${extractor.modelVersion}" }.sha()
            val state = SelectionAnalysisState(selection.id, fingerprint, snapshots, isPaused())
            // Start over whenever the selection changed while the store was accessed.
            if (assets != selection.state.value.localAssets.sortedBy { it.selectionOrder }) continue
            store.write("selection", selection.id.value, AnalysisCodec.selection(state))
            // The stored record may be briefly out of date if the selection changed during the
            // write, but the flow only receives a state that matched; the next pass overwrites the
            // record.
            if (assets != selection.state.value.localAssets.sortedBy { it.selectionOrder }) continue
            stateFlow(selection.id).value = state
            return
        }
    }
    // Acts only when the current published state holds a FAILED snapshot for exactly this asset id
    // and hash; any other case returns without writing.
    override suspend fun continueWithoutAnalysis(selectionId: PhotoSelectionId, localAssetId: LocalAssetId, sourceSha256: String) = mutex.withLock {
        val snapshot = stateFlow(selectionId).value.assets.firstOrNull { it.localAssetId == localAssetId && it.sourceSha256 == sourceSha256 } ?: return@withLock
        if (snapshot.status != PhotoAnalysisStatus.FAILED) return@withLock
        store.write("decision", selectionId.decisionKey(localAssetId, sourceSha256), byteArrayOf(1))
        publish(selections[selectionId] ?: return@withLock)
    }
    // Clears the continue decision and overwrites the content-keyed cache record with WAITING so
    // analyzeSelection no longer skips it; other selections holding the same image also see
    // WAITING until it is analyzed again.
    override suspend fun retry(selection: PhotoSelection, localAssetId: LocalAssetId) {
        mutex.withLock {
            val asset = selection.state.value.localAssets.firstOrNull { it.id == localAssetId }
            val sha = asset?.sha256
            if (sha != null) { store.write("decision", selection.id.decisionKey(localAssetId, sha), byteArrayOf(0)); saveRecord(AssetAnalysisSnapshot(localAssetId, sha, extractor.modelVersion, PhotoAnalysisStatus.WAITING)) }
        }
        analyzeSelection(selection)
    }
    // Memory is updated first so a concurrent isPaused prefers it over the stored value; running
    // loops stop at their next check, and flows get only the new flag, without a republish.
    override suspend fun setPaused(paused: Boolean) { this.paused = paused; store.write("settings", "paused", byteArrayOf(if (paused) 1 else 0)); synchronized(flows) { flows.values.forEach { it.value = it.value.copy(paused = paused) } } }

    // Non-image photos are skipped without a record. Digest failures are stored under
    // "library_failure" with a null hash. A digest that is not 64 lowercase hex characters ends
    // the batch with an exception.
    override suspend fun analyzeLibraryBatch(photos: List<Photo>) = mutex.withLock {
        require(photos.size <= 20) { "Analysis batch exceeds 20 photos" }
        for (photo in photos) {
            if (isPaused()) break
            if (!photo.mimeType.startsWith("image/")) continue
            val sha = try { photoDigest(photo) } catch (error: PhotoAnalysisException) { publishLibraryFailure(photo, error.failureCode); continue } catch (error: IOException) { publishLibraryFailure(photo, "image_load_failed"); continue } catch (error: SecurityException) { publishLibraryFailure(photo, "image_permission_denied"); continue }
            require(sha.validSha())
            // Unlike publish, a stored FAILED record is reused here as well, so a failed library
            // photo is not re-extracted until its record changes.
            val snapshot = record(sha)?.takeIf { it.status in TERMINAL } ?: extract(LocalAssetId("library-${photo.id.value}"), sha) { extractor.extractPhoto(photo) }.also { saveRecord(it) }
            // Links the photo id to its version and hash so cachedLibrarySnapshot can find the
            // cache record later.
            store.write("library_photo", photo.id.value.toString(), AnalysisCodec.photoVersion(photo, sha))
            publishPhoto(photo, snapshot)
        }
    }

    private suspend fun publishLibraryFailure(photo: Photo, code: String) {
        val failure = AssetAnalysisSnapshot(LocalAssetId("library-${photo.id.value}"), null, extractor.modelVersion, PhotoAnalysisStatus.FAILED, failureCode = code)
        store.write("library_failure", photo.id.value.toString(), AnalysisCodec.snapshot(failure))
        publishPhoto(photo, failure)
    }
    // Returns only SUCCEEDED results and null when nothing is linked or AnalysisCodec.photoSha
    // yields no hash for this photo.
    suspend fun cachedLibrarySnapshot(photo: Photo): AssetAnalysisSnapshot? {
        val bytes = store.read("library_photo", photo.id.value.toString()) ?: return null
        val sha = AnalysisCodec.photoSha(bytes, photo) ?: return null
        return record(sha)?.takeIf { it.status == PhotoAnalysisStatus.SUCCEEDED }
    }
    override suspend fun librarySnapshot() = mutex.withLock { store.list("cluster").map { AnalysisCodec.cluster(it.second).public } }
    override suspend fun reconcileRestoredLibrary(clusters: List<AnalysisLibraryCluster>) = mutex.withLock {
        // Only selections that already have a flow receive the reconciled state; other ids are
        // ignored here.
        val fingerprints = CanonicalLibraryReconciler(store).reconcile(clusters)
        val paused = isPaused()
        synchronized(flows) { fingerprints.forEach { (id, state) -> flows[PhotoSelectionId(id.value)]?.value = state.copy(paused = paused) } }
    }
    // Every check runs before the first write, so invalid input throws and leaves the store
    // unchanged.
    override suspend fun restoreClusters(clusters: List<AnalysisLibraryCluster>) = mutex.withLock {
        require(clusters.size <= 10000 && clusters.map { it.clusterId }.distinct().size == clusters.size)
        val stored = store.list("cluster").map { AnalysisCodec.cluster(it.second) }.associateBy { it.public.clusterId }
        val allKeys = mutableMapOf<Triple<String, String?, String?>, String>()
        (stored.values.map { it.public } + clusters).forEach { cluster -> cluster.members.forEach { require(allKeys.put(Triple(cluster.modelVersion, it.sourceSha256, it.localSubjectId), cluster.clusterId).let { old -> old == null || old == cluster.clusterId }) { "Conflicting cluster member" } } }
        clusters.forEach {
            require(it.clusterId.isNotBlank() && it.clusterId.length <= 128 && it.members.size <= 10000)
            require(it.modelVersion.isNotBlank() && it.category in setOf("person", "animal"))
            it.members.forEach { member -> require(member.sourceSha256.validSha() && member.localSubjectId.isNotBlank()) }
            val old = stored[it.clusterId]
            if (old != null) require(old.public.category == it.category && old.public.species == it.species && old.public.modelVersion == it.modelVersion)
        }
        clusters.forEach {
            val old = stored[it.clusterId]
            // Members are merged with those already stored and duplicates dropped, while stored
            // vectors are kept as they were.
            val restored = it.copy(members = (old?.public?.members.orEmpty() + it.members).distinct())
            store.write("cluster", it.clusterId, AnalysisCodec.cluster(StoredCluster(restored, old?.vectors.orEmpty())))
            store.write("cluster_origin", it.clusterId, "remote".encodeToByteArray())
        }
    }
    // Keyed "modelVersion|sha", so records from another model version are never read.
    private suspend fun record(sha: String) = store.read("cache", "${extractor.modelVersion}|$sha")?.let(AnalysisCodec::snapshot)
    private suspend fun saveRecord(snapshot: AssetAnalysisSnapshot) = store.write("cache", "${extractor.modelVersion}|${snapshot.sourceSha256}", AnalysisCodec.snapshot(snapshot))
    // Selection "s1", asset "a7", hash h and model "m2" give the key "s1|a7|h|m2".
    private fun PhotoSelectionId.decisionKey(asset: LocalAssetId, sha: String) = "${this.value}|${asset.value}|$sha|${extractor.modelVersion}"
    // Only lowercase hex is accepted, so an uppercase digest counts as invalid.
    private fun String?.validSha() = this != null && matches(Regex("[a-f0-9]{64}"))
    private fun String.sha() = MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
    private companion object { val TERMINAL = setOf(PhotoAnalysisStatus.SUCCEEDED, PhotoAnalysisStatus.FAILED) }
}
