package me.quanebex.colorprism2.creation.core.upload

/**
 * Project asset upload batch processor — 项目资产上传批次处理器。
 *
 * 接口。
 */
interface ProjectAssetUploadBatchProcessor {
    /**
     * Takes a batch id, the same string as the entity's id, and reports the outcome.
     */
    suspend fun process(batchId: String): ProjectAssetUploadProcessResult
}
