/*
 * Defines a selection of local assets that callers change through suspending add, retry, remove,
 * reselect and recover calls, and watch through state. Thumbnails and ready copies are read per
 * asset and may be null. Both motion-photo members have default bodies, so implementations need
 * not override them.
 */
package me.quanebex.colorprism2.photo.api

import java.io.InputStream
import kotlinx.coroutines.flow.StateFlow

interface PhotoSelection {
    val id: PhotoSelectionId
    /**
     * A StateFlow always holds a current value, so a new collector gets the latest state at once.
     */
    val state: StateFlow<PhotoSelectionState>
    suspend fun add(sources: List<String>)
    suspend fun retry(localAssetId: LocalAssetId)
    suspend fun remove(localAssetId: LocalAssetId)
    suspend fun reselect(localAssetId: LocalAssetId, sourceUri: String)
    suspend fun recover()
    suspend fun loadThumbnail(localAssetId: LocalAssetId, maxEdgePx: Int): ByteArray?
    suspend fun openReadyCopy(localAssetId: LocalAssetId): ReadyLocalAssetCopy?

    /**
     * 打开动态照片的可播放视频流；调用方负责 close。
     * 默认实现返回 null（无可播放视频）。
     */
    suspend fun openMotionPhotoVideo(localAssetId: LocalAssetId): InputStream? = null

    /**
     * 用户复核后接受降级静态：把 `STATIC_FALLBACK_REVIEW_REQUIRED` 改为 `STATIC_FALLBACK_ACCEPTED`。
     * 默认实现不做任何事。
     */
    suspend fun acceptMotionPhotoStaticFallback(localAssetId: LocalAssetId) {}
}
