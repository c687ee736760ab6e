package me.quanebex.colorprism2.creation.core.upload

/**
 * Project asset upload batch id factory — 项目资产上传批次标识工厂。
 *
 * 接口。
 */
fun interface ProjectAssetUploadBatchIdFactory {
    /**
     * Returns the string that becomes a batch's id in the checkpoint and entity.
     */
    fun create(): String
}
