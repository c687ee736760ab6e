package me.quanebex.colorprism2.creation.core.upload

/**
 * Outcome for one asset. transferAllAssets returns one of these per asset.
 */
enum class ProjectAssetUploadProcessResult {
    SUCCESS,
    WAITING_FOR_INGEST,
    RETRY,
}
