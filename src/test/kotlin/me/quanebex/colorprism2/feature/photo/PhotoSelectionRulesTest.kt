/*
 * Checks, on hand-built states with no screen or view model, three things: how
 * photoSelectionPresentation turns a selection and its upload state into texts and progress
 * styles, when PhotoUploadUiState.continuation offers a next step, and how
 * ContinuationNavigationGuard hands out one navigation per visit. A fixed selection of three ready
 * images with a matching ready upload feeds every case. Each test varies one field by copy and
 * compares the result.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.AlbumUploadAssetState
import me.quanebex.colorprism2.creation.api.AlbumUploadAssetStatus
import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState
import me.quanebex.colorprism2.ui.component.LightDropPose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The photo screen's presentation and continuation rules, on plain states. */
class PhotoSelectionRulesTest {
    private val selectionId = PhotoSelectionId("sel-1")
    /**
     * Three ready images, a1 to a3, each with its own hash from sha1 to sha3; snapshots and upload
     * entries are matched to them by id and hash.
     */
    private val assets = (1..3).map { n ->
        LocalAsset(LocalAssetId("a$n"), n, "IMG_$n.jpg", SelectedMediaKind.IMAGE, LocalAssetImportState.READY, sha256 = "sha$n")
    }
    /**
     * Every asset is uploaded and ready under server id srv- plus its local id, with the same hash
     * as the local asset, in session s1 version 1.
     */
    private val readyUpload = AlbumUploadState(
        batchId = "b1",
        selectionId = selectionId,
        sessionId = "s1",
        sessionVersion = 1,
        consentGrantId = "g1",
        status = AlbumUploadStatus.READY,
        assets = assets.map { AlbumUploadAssetState(it.id, AlbumUploadAssetStatus.READY, "srv-${it.id.value}", null, null, it.sha256) },
        failureCode = null,
    )

    /**
     * Uses analysis model m1, the version uiState requires. sha256 defaults to the asset's own
     * hash and can be set to another value to make a snapshot of different content.
     */
    private fun snapshot(asset: LocalAsset, status: PhotoAnalysisStatus, sha256: String? = asset.sha256) =
        AssetAnalysisSnapshot(asset.id, sha256, "m1", status)

    /**
     * All three assets are selected, analysis is required and the upload is already ready, so only
     * the analysis fields decide the outcome.
     */
    private fun uiState(analysis: SelectionAnalysisState?) = PhotoUploadUiState(
        selectionId = selectionId,
        upload = readyUpload,
        selectedLocalAssetIds = assets.map { it.id },
        selectedAssets = assets,
        analysisRequired = true,
        analysis = analysis,
        analysisModelVersion = "m1",
    )

    @Test
    fun analysisProgressCountsFinishedAndFailedAssetsAndPauseWins() {
        val analysis = SelectionAnalysisState(
            selectionId,
            "f1",
            listOf(
                snapshot(assets[0], PhotoAnalysisStatus.SUCCEEDED),
                snapshot(assets[1], PhotoAnalysisStatus.SUCCEEDED),
                snapshot(assets[2], PhotoAnalysisStatus.FAILED),
            ),
        )
        // Two of the three assets succeeded and one failed.
        val presentation = photoSelectionPresentation(PhotoSelectionState(localAssets = assets), uiState(analysis))
        assertEquals("已选 3 项", presentation.selectionCountText)
        // The count is of succeeded assets over all three, 2 / 3, and the one failure is reported
        // after it.
        assertEquals("素材分析 2 / 3 · 1 项分析失败，请重试、继续使用或移除", presentation.analysisStatusText)
        // A failure shows the worry pose with working = false.
        assertEquals(PhotoProgressStyle(LightDropPose.WORRY, working = false), presentation.analysisProgressStyle)
        // A snapshot of other content is not this asset's analysis.
        val stale = analysis.copy(assets = listOf(snapshot(assets[0], PhotoAnalysisStatus.SUCCEEDED, sha256 = "old")) + analysis.assets.drop(1))
        // a1's snapshot has hash old instead of sha1, so it is left out and only a2 and a3 have
        // analysis entries.
        assertEquals(setOf(assets[1].id, assets[2].id), photoSelectionPresentation(PhotoSelectionState(localAssets = assets), uiState(stale)).analysisByAsset.keys)

        // Pausing the same analysis replaces the failure text, and the toggle offers to resume.
        val paused = analysis.copy(paused = true)
        val pausedPresentation = photoSelectionPresentation(PhotoSelectionState(localAssets = assets), uiState(paused))
        assertEquals("素材分析 2 / 3 · 已暂停", pausedPresentation.analysisStatusText)
        assertEquals("继续分析", pausedPresentation.analysisToggleLabel)
    }

    @Test
    fun continuationWaitsForAnalysisAndFollowsTheOrigin() {
        val done = SelectionAnalysisState(selectionId, "f1", assets.map { snapshot(it, PhotoAnalysisStatus.SUCCEEDED) })
        // Three succeeded snapshots for the three selected ids let the album story continue.
        assertEquals(PhotoCreationContinuation.Album(selectionId), uiState(done).continuation)
        // One failed asset, a recorded failure or another selection's assets hold the story back.
        assertNull(uiState(done.copy(assets = done.assets.dropLast(1) + snapshot(assets[2], PhotoAnalysisStatus.FAILED))).continuation)
        // A recorded analysis failure code blocks continuation even though every snapshot
        // succeeded.
        assertNull(uiState(done).copy(analysisFailureCode = "analysis_unavailable").continuation)
        // Two selected ids against three analysed assets no longer match.
        assertNull(uiState(done).copy(selectedLocalAssetIds = assets.map { it.id }.drop(1)).continuation)
        // The ids count as a set: the same ids in another order still continue, a repeat does not.
        assertEquals(PhotoCreationContinuation.Album(selectionId), uiState(done).copy(selectedLocalAssetIds = assets.map { it.id }.reversed()).continuation)
        // Three entries with a1 twice do not count as the three distinct assets.
        assertNull(uiState(done).copy(selectedLocalAssetIds = listOf(assets[0].id, assets[0].id, assets[1].id)).continuation)

        // The requested origin and the upload's origin are both template tpl-1.
        val template = uiState(done).copy(
            requestedOrigin = AlbumUploadOrigin.TEMPLATE,
            requestedOriginId = "tpl-1",
            upload = readyUpload.copy(origin = AlbumUploadOrigin.TEMPLATE, originId = "tpl-1"),
        )
        // The template continuation carries the origin id, the upload's session s1 and version 1,
        // a count of 3 that equals the number of assets, and the selection.
        assertEquals(PhotoCreationContinuation.Template("tpl-1", "s1", 1, 3, selectionId), template.continuation)
        // An upload made for the album is not reused for a template.
        assertNull(template.copy(upload = readyUpload).continuation)
    }

    @Test
    fun continuationIsDeliveredOncePerVisit() {
        // begin returns a token or null, and complete and release take that token back.
        val guard = ContinuationNavigationGuard()
        val first = requireNotNull(guard.begin())
        // A second tap while the first is preparing is dropped.
        assertNull(guard.begin())
        // The token completes while its visit is current.
        assertTrue(guard.complete(first))
        guard.release(first)
        // Even after release, this visit stays spent: begin keeps returning null.
        assertNull(guard.begin())
        // Leaving the screen and coming back opens a new visit; a token of the old one is stale.
        guard.setActive(false)
        // Going inactive and then active again lets the next begin succeed.
        guard.setActive(true)
        val second = requireNotNull(guard.begin())
        // first belongs to the old visit, so complete rejects it while the new token is accepted.
        assertFalse(guard.complete(first))
        assertTrue(guard.complete(second))
    }
}
