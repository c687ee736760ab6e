/*
 * Turns the selection state and the upload and analysis UI state into one
 * PhotoSelectionPresentation. It first keeps only the analysis snapshots that match this
 * selection, each asset's hash and any expected model version. It then decides whether the upload
 * has settled and counts finished and failed assets. From those flags it picks the status line,
 * the pause or resume label and the progress pose.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.ui.component.LightDropPose

internal fun photoSelectionPresentation(
    selection: PhotoSelectionState,
    uploadUi: PhotoUploadUiState,
): PhotoSelectionPresentation {
    val assets = selection.localAssets
    // Counts imported local assets, and falls back to the picked items while none are imported
    // yet; for example, 0 assets and 3 items gives 3.
    val selectedCount = assets.size.takeIf { it > 0 } ?: selection.items.size
    // Analysis that belongs to another selection id is dropped, so its snapshots cannot appear for
    // this selection.
    val matchingAnalysis = uploadUi.analysis?.takeIf { it.selectionId == uploadUi.selectionId }
    val analysisByAsset = if (selectedCount == 0 || !uploadUi.analysisRequired) {
        emptyMap()
    } else {
        assets.mapNotNull { asset ->
            if (
                asset.importState != LocalAssetImportState.READY ||
                matchingAnalysis == null
            ) return@mapNotNull null
            // singleOrNull skips an asset when no snapshot matches or several do. A snapshot
            // counts only if the asset's hash is known and equals the snapshot's source hash, and,
            // when a model version is expected, the versions also match.
            val snapshot = matchingAnalysis.assets?.singleOrNull { snapshot ->
                snapshot.localAssetId == asset.id &&
                    asset.sha256 != null &&
                    snapshot.sourceSha256 == asset.sha256 &&
                    (uploadUi.analysisModelVersion == null ||
                        snapshot.modelVersion == uploadUi.analysisModelVersion)
            } ?: return@mapNotNull null
            asset.id to snapshot
        }.toMap()
    }
    // The upload has settled when the single upload matches this selection's content, or when a
    // non-canceled project upload covers exactly these assets with matching hashes; the size check
    // keeps extra uploaded assets from passing.
    val uploadSettled = assets.isNotEmpty() && (
        (
            uploadUi.upload?.let { upload ->
                upload.selectionId == uploadUi.selectionId && upload.matchesContent(assets)
            } ?: false
            ) ||
            (
                uploadUi.projectUpload?.let { upload ->
                    upload.selectionId == uploadUi.selectionId &&
                        upload.status != ProjectAssetUploadStatus.CANCELED &&
                        upload.assets.size == assets.size &&
                        assets.all { asset ->
                            val hash = asset.sha256
                            hash != null && upload.assets.singleOrNull {
                                it.localAssetId == asset.id
                            }?.sourceSha256 == hash
                        }
                } ?: false
            )
        )
    val analysisStarted = uploadSettled || analysisByAsset.values.any {
        it.status == PhotoAnalysisStatus.RUNNING
    }
    // If every snapshot is still WAITING and the upload has not settled, this stays false, so no
    // status text or progress style is shown.
    val analysisRemains = analysisStarted || analysisByAsset.values.any {
        it.status != PhotoAnalysisStatus.WAITING
    }
    val canControl = analysisByAsset.values.any {
        it.status == PhotoAnalysisStatus.WAITING ||
            it.status == PhotoAnalysisStatus.RUNNING
    }
    // A NOT_APPLICABLE status counts as finished for videos only, and an asset with no snapshot
    // never counts.
    val finished = assets.count { asset ->
        when (analysisByAsset[asset.id]?.status) {
            PhotoAnalysisStatus.SUCCEEDED,
            PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS -> true
            PhotoAnalysisStatus.NOT_APPLICABLE ->
                asset.kind == SelectedMediaKind.VIDEO
            else -> false
        }
    }
    val failed = analysisByAsset.values.count { it.status == PhotoAnalysisStatus.FAILED }
    val paused = matchingAnalysis?.paused == true &&
        analysisByAsset.isNotEmpty() && analysisRemains
    return PhotoSelectionPresentation(
        selectedCount = selectedCount,
        selectionCountText = "已选 $selectedCount 项".takeIf { selectedCount > 0 },
        emptyHint = "先选几张照片，开始你的故事".takeIf { selectedCount == 0 },
        selectionLimitText = "单次最多选择 70 项",
        analysisStatusText = when {
            // The branch order matters: with 5 selected, 3 finished and 1 failed while paused, the
            // paused text wins over the failure text.
            selectedCount == 0 || !uploadUi.analysisRequired || !analysisRemains -> null
            analysisByAsset.isEmpty() -> "上传完成后开始本次素材分析"
            paused -> "素材分析 $finished / $selectedCount · 已暂停"
            failed > 0 ->
                "素材分析 $finished / $selectedCount · $failed 项分析失败，请重试、继续使用或移除"
            finished == selectedCount ->
                "素材分析 $finished / $selectedCount · 分析已完成"
            else -> "素材分析 $finished / $selectedCount · 分析完成后开始故事规划"
        },
        analysisToggleLabel = when {
            paused -> "继续分析"
            // Pausing is offered only after analysis has started, while some asset is still
            // waiting or running, and while no failure code is set.
            analysisStarted && canControl && uploadUi.analysisFailureCode == null -> "暂停分析"
            else -> null
        },
        analysisByAsset = analysisByAsset,
        analysisProgressStyle = when {
            !uploadUi.analysisRequired || !analysisRemains -> null
            // Here a failure code outranks pause, while the status text checks pause first.
            uploadUi.analysisFailureCode != null ->
                PhotoProgressStyle(pose = LightDropPose.WORRY, working = false)
            paused ->
                PhotoProgressStyle(pose = LightDropPose.WAIT, working = false)
            failed > 0 ->
                PhotoProgressStyle(pose = LightDropPose.WORRY, working = false)
            finished == selectedCount ->
                PhotoProgressStyle(pose = LightDropPose.DONE, working = false)
            else -> PhotoProgressStyle(pose = LightDropPose.THINK, working = true)
        },
    )
}
