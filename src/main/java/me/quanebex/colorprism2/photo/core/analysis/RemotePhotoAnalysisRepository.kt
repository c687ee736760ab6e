/*
 * Runs remote analysis for photo selections and keeps its state in an AnalysisStore under several
 * namespaces. Callers first bind local asset ids to upload ids through bindUploadedSelection.
 * analyzeSelection then fingerprints the ordered assets, reuses or creates a task marker, submits,
 * polls or retries a gateway job, validates the job and publishes snapshots. Each publish writes
 * to the store and to a per-selection MutableStateFlow, which observe exposes and seeds from the
 * store on first read.
 */
package me.quanebex.colorprism2.photo.core.analysis

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisGateway
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisJob
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

class RemotePhotoAnalysisRepository(
  private val store: AnalysisStore,
  private val gateway: RemotePhotoAnalysisGateway,
) : PhotoAnalysisRepository {
  override val modelVersion: String get() = gateway.modelVersion
  override val usesUploadedAssets = true
  /**
   * One flow per selection, created on demand by state() under synchronized(flows) and never
   * removed.
   */
  private val flows = mutableMapOf<PhotoSelectionId, MutableStateFlow<SelectionAnalysisState>>()
  /**
   * A Mutex is not reentrant, so a method holding it must not call another locking method;
   * bindUploadedSelection and retry lock twice, one after the other.
   */
  private val lock = Mutex()

  override fun observe(selectionId: PhotoSelectionId): Flow<SelectionAnalysisState> = flow {
    val flow = state(selectionId)
    val value = flow.value
    // An empty fingerprint marks the unpublished placeholder; compareAndSet keeps a value that
    // persist set meanwhile from being replaced by the older stored copy.
    if (value.fingerprint.isEmpty())
      store.read(SELECTIONS, selectionId.value)?.let { flow.compareAndSet(value, AnalysisCodec.selection(it)) }
    emitAll(flow)
  }

  override suspend fun bindUploadedAssets(selectionId: PhotoSelectionId, assets: Map<LocalAssetId, String>) = lock.withLock {
    // At most 70 bindings with distinct upload ids of 1 to 70 allowed characters; a failure throws
    // before anything is written.
    require(assets.size <= 70 && assets.values.distinct().size == assets.size &&
      assets.values.all { Regex("[A-Za-z0-9][A-Za-z0-9._~-]{0,69}").matches(it) })
    // Layout is an int count followed by id and upload-id UTF pairs, read back in the same order
    // by bindings().
    store.write(BINDINGS, selectionId.value, ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use {
      out -> out.writeInt(assets.size); assets.forEach { (id, uploadId) -> out.writeUTF(id.value); out.writeUTF(uploadId) }
    } }.toByteArray())
  }

  private suspend fun bindings(id: PhotoSelectionId): Map<LocalAssetId, String> = store.read(BINDINGS, id.value)?.let {
    DataInputStream(ByteArrayInputStream(it)).use { input -> buildMap {
      // A missing record gives an empty map, and a count outside 0..70 throws.
      repeat(input.readInt().also { count -> require(count in 0..70) }) {
        put(LocalAssetId(input.readUTF()), input.readUTF())
      }
    } }
  }.orEmpty()

  override suspend fun bindUploadedSelection(selection: PhotoSelection, assets: Map<LocalAssetId, String>) {
    bindUploadedAssets(selection.id, assets)
    lock.withLock {
      val current = selection.state.value
      // Records the content that was bound; analyzeSelection refuses to submit once the
      // selection's fingerprint differs from it.
      store.write(CONTENT, selection.id.value, fingerprint(current.localAssets.sortedBy { it.selectionOrder }).toByteArray())
    }
  }
  override suspend fun analyzeLibraryBatch(photos: List<Photo>) = Unit
  override suspend fun analyzeSelection(selection: PhotoSelection) {
    lock.withLock {
      val current = selection.state.value
      val assets = current.localAssets.sortedBy { it.selectionOrder }
      val fingerprint = fingerprint(assets)
      val bindings = bindings(selection.id)
      val images = assets.filter { it.kind == SelectedMediaKind.IMAGE }
      val snapshots = assets.map { it.snapshot(modelVersion) }
      val paused = store.read(SETTINGS, PAUSED)?.firstOrNull() == 1.toByte()
      // Only bound images yield ids, so a size mismatch with images means some image is unbound;
      // for example, two images with one binding give 1 != 2.
      val uploadIds = images.mapNotNull { bindings[it.id] }
      val boundContent = store.read(CONTENT, selection.id.value)?.decodeToString()
      if (
        paused || images.isEmpty() || uploadIds.size != images.size ||
        (boundContent != null && boundContent != fingerprint) ||
        assets.any { it.importState != LocalAssetImportState.READY || it.sha256 == null }
      ) {
        // Publishes placeholder snapshots without contacting the gateway.
        return publish(selection, assets, paused, fingerprint, snapshots)
      }
      val inputFingerprint = fingerprint + uploadIds.joinToString("|")
      // Changing asset content or any binding gives a new key, and so a separate task and result
      // slot.
      val key = "${selection.id.value}:${digest(inputFingerprint)}"
      // Task marker lines: request id, remote job id, comma-separated upload ids to retry.
      val activeMarker = store.read(TASKS, key)?.decodeToString()?.split("\n")
      // A stored marker keeps the request id stable across calls, and a new marker is persisted
      // before the gateway call so a later attempt sends the same id.
      val marker =
        activeMarker
          ?: listOf(UUID.randomUUID().toString(), "", "").also {
            store.write(TASKS, key, it.joinToString("\n").toByteArray())
          }
      val remoteResult = store.read(RESULTS, key)?.let { AnalysisCodec.selection(it) }
      // A cached result whose assets are all terminal is published with no gateway call.
      if (remoteResult != null && remoteResult.assets.all { it.status in TERMINAL }) {
        return publish(selection, assets, paused, fingerprint, remoteResult.assets)
      }
      // Interim publish lets observers see cached partial results or placeholders while the
      // network call runs.
      publish(selection, assets, paused, fingerprint, remoteResult?.assets ?: snapshots)
      // With a stored job id the job is polled; otherwise a non-empty retry list triggers
      // gateway.retry, else submit, and the returned job id is saved with the retry list kept.
      val currentJob: RemotePhotoAnalysisJob =
        if (marker[1].isNotEmpty()) {
          gateway.get(marker[1])
        } else {
          when {
            marker.getOrNull(2)?.isNotEmpty() == true ->
              gateway.retry(selection.id.value, uploadIds, marker[0], marker[2].split(","))
            else -> gateway.submit(selection.id.value, uploadIds, marker[0])
          }.also { job ->
            store.write(TASKS, key, "${marker[0]}\n${job.id}\n${marker.getOrNull(2).orEmpty()}".toByteArray())
          }
        }
      // The job must match scope, model and exactly the upload ids; the size check catches
      // duplicate items that the set comparison would hide.
      if (currentJob.scopeId != selection.id.value || currentJob.modelVersion != modelVersion ||
        currentJob.items.map { it.assetId }.toSet() != uploadIds.toSet() ||
        currentJob.items.size != uploadIds.size) throw IOException("analysis_job_mismatch")
      // Videos keep their NOT_APPLICABLE placeholder, and each image takes the single job item
      // with its upload id.
      val complete: List<AssetAnalysisSnapshot> = assets.map { asset ->
        if (asset.kind == SelectedMediaKind.VIDEO) {
          snapshots.first { it.localAssetId == asset.id }
        } else {
          val item = currentJob.items.single { it.assetId == bindings[asset.id] }
          // Rejects a remote result computed for other bytes or another model.
          if (item.snapshot.sourceSha256 != asset.sha256 ||
            item.snapshot.modelVersion != modelVersion) throw IOException("analysis_source_mismatch")
          item.snapshot.copy(localAssetId = asset.id)
        }
      }
      // Results are saved even while items are still pending; the next call republishes them and
      // polls through the saved job id.
      store.write(RESULTS, key, AnalysisCodec.selection(SelectionAnalysisState(selection.id, fingerprint, complete, paused)))
      publish(selection, assets, paused, fingerprint, complete)
    }
  }

  private suspend fun publish(
    selection: PhotoSelection,
    input: List<LocalAsset>,
    paused: Boolean,
    fingerprint: String,
    snapshots: List<AssetAnalysisSnapshot>,
  ) {
    val current = selection.state.value.localAssets.sortedBy { it.selectionOrder }
    // If the selection changed since input was captured, the snapshots are stale and fresh
    // placeholders are stored under the current fingerprint instead.
    if (current != input) {
      val currentFingerprint = fingerprint(current)
      return persist(SelectionAnalysisState(selection.id, currentFingerprint, current.map { it.snapshot(modelVersion) }, paused))
    }
    // A FAILED asset with a stored continue decision of byte 1 is shown as
    // CONTINUED_WITHOUT_ANALYSIS.
    val assets = snapshots.map { snapshot ->
      if (
        snapshot.status == PhotoAnalysisStatus.FAILED &&
        store.read(DECISIONS, decisionKey(selection.id, snapshot.localAssetId, snapshot.sourceSha256))
          ?.firstOrNull() == 1.toByte()
      ) snapshot.copy(status = PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS) else snapshot
    }
    persist(SelectionAnalysisState(selection.id, fingerprint, assets, paused))
  }

  private suspend fun persist(value: SelectionAnalysisState) {
    // The store is written before the flow, so observers never see a value that is not yet
    // persisted.
    store.write(SELECTIONS, value.selectionId.value, AnalysisCodec.selection(value))
    state(value.selectionId).value = value
  }

  override suspend fun retry(selection: PhotoSelection, localAssetId: LocalAssetId) {
    // Another locked call can run between the two steps, since each takes the lock separately.
    requestRetry(selection, localAssetId)
    analyzeSelection(selection)
  }

  override suspend fun continueWithoutAnalysis(selectionId: PhotoSelectionId, localAssetId: LocalAssetId, sourceSha256: String) {
    lock.withLock {
      val current = observe(selectionId).first()
      // This is a no-op unless a FAILED snapshot with this exact source hash is published.
      if (current.assets.any { it.localAssetId == localAssetId && it.sourceSha256 == sourceSha256 && it.status == PhotoAnalysisStatus.FAILED }) {
        store.write(DECISIONS, decisionKey(selectionId, localAssetId, sourceSha256), byteArrayOf(1))
        persist(current.copy(assets = current.assets.map { if (it.localAssetId == localAssetId && it.sourceSha256 == sourceSha256) it.copy(status = PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS) else it }))
      }
    }
  }

  override suspend fun requestRetry(selection: PhotoSelection, localAssetId: LocalAssetId) {
    lock.withLock {
      selection.state.value.localAssets.firstOrNull { it.id == localAssetId }?.let { asset ->
        store.write(DECISIONS, decisionKey(selection.id, localAssetId, asset.sha256), byteArrayOf(0))
        val bindings = bindings(selection.id)
        val assets = selection.state.value.localAssets.sortedBy { it.selectionOrder }
        // Recomputes analyzeSelection's key from the current assets and bindings, so it matches
        // only while the selection is unchanged.
        val key = "${selection.id.value}:${digest(fingerprint(assets) + assets.filter { it.kind == SelectedMediaKind.IMAGE }.mapNotNull { bindings[it.id] }.joinToString("|"))}"
        val uploadId = bindings[localAssetId]
        // Drops the cached result and writes a marker with a new request id, no job id and this
        // upload id as retry list, so the next analysis calls gateway.retry; an unbound asset gets
        // only the decision reset.
        if (uploadId != null) store.apply(listOf(
          AnalysisMutation(RESULTS, key, null),
          AnalysisMutation(TASKS, key, "${UUID.randomUUID()}\n\n$uploadId".toByteArray()),
        ))
      }
    }
  }

  override suspend fun setPaused(paused: Boolean) = lock.withLock {
    store.write(SETTINGS, PAUSED, byteArrayOf(if (paused) 1 else 0))
    // Only selections already persisted get the new paused flag; their flows are updated through
    // persist.
    store.list(SELECTIONS).forEach { (_, bytes) ->
      val value = AnalysisCodec.selection(bytes).copy(paused = paused)
      persist(value)
    }
  }

  override suspend fun restoreClusters(clusters: List<AnalysisLibraryCluster>) = Unit
  override suspend fun librarySnapshot(): List<AnalysisLibraryCluster> = emptyList()

  private fun state(id: PhotoSelectionId) = synchronized(flows) {
    flows.getOrPut(id) { MutableStateFlow(SelectionAnalysisState(id, "", emptyList())) }
  }
  /**
   * Placeholder snapshot: videos are NOT_APPLICABLE and everything else is WAITING.
   */
  private fun LocalAsset.snapshot(modelVersion: String) = AssetAnalysisSnapshot(
    id, sha256, modelVersion,
    if (kind == SelectedMediaKind.VIDEO) PhotoAnalysisStatus.NOT_APPLICABLE
    else PhotoAnalysisStatus.WAITING,
  )

  /**
   * A null hash is written into the key as the text "null", and modelVersion is included so
   * decisions do not carry over to a new model.
   */
  private fun decisionKey(selection: PhotoSelectionId, asset: LocalAssetId, source: String?) =
    "${selection.value}:${asset.value}:$source:$modelVersion"

  /**
   * Order-sensitive and includes modelVersion, so reordering assets or changing the model changes
   * the fingerprint.
   */
  private fun fingerprint(assets: List<LocalAsset>): String = digest(assets.joinToString("|") {
    "${it.id.value}:${it.sha256}:${it.selectionOrder}:${it.kind}:$modelVersion"
  })
  /**
   * Lowercase hex SHA-256 of the UTF-8 text, always 64 characters.
   */
  private fun digest(value: String) =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray())
      .joinToString("") { byte -> "%02x".format(byte) }

  private companion object {
    /**
     * Store namespaces, with PAUSED as the key of the single flag in SETTINGS.
     */
    const val SELECTIONS = "remote_selection"
    const val RESULTS = "remote_result"
    const val TASKS = "remote_task"
    const val SETTINGS = "remote_settings"
    const val PAUSED = "paused"
    const val DECISIONS = "remote_decision"
    const val BINDINGS = "remote_bindings"
    const val CONTENT = "remote_binding_content"

    /**
     * Statuses that need no further polling; a result with any other status is treated as still in
     * progress.
     */
    val TERMINAL = setOf(
      PhotoAnalysisStatus.SUCCEEDED,
      PhotoAnalysisStatus.FAILED,
      PhotoAnalysisStatus.NOT_APPLICABLE,
      PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS,
    )
  }
}
