/*
 * Declares a query builder. Each filter, combination, paging and ordering call returns a
 * PhotoQuery, so conditions chain. One of execute, executeStream or count then runs the built
 * query, giving a one-off list, a Flow of lists, or a count.
 */
package me.quanebex.colorprism2.photo.api.query

import kotlinx.coroutines.flow.Flow
import kotlin.time.Instant
import me.quanebex.colorprism2.photo.api.model.HsvTriple
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.TagDimension

/**
 * 照片查询构建器。
 *
 * 筛选条件组合后由 [execute] 执行，通过 [and]/[or]/[not] 显式组合。
 */
interface PhotoQuery {

    // ── 过滤条件 ────────────────────────────────────────────────────────────
    fun fullText(value: String): PhotoQuery
    fun tag(dim: TagDimension, value: String): PhotoQuery
    fun tagLike(dim: TagDimension, pattern: String): PhotoQuery
    /**
     * Omitting tolerance passes 0.5f.
     */
    fun color(target: HsvTriple, tolerance: Float = 0.5f): PhotoQuery
    fun geoNear(lat: Double, lng: Double, radiusMeters: Double): PhotoQuery
    fun timeRange(from: Instant?, to: Instant?): PhotoQuery

    // ── 组合 ────────────────────────────────────────────────────────────────
    fun and(other: PhotoQuery): PhotoQuery
    /**
     * Like and, it takes a whole PhotoQuery as the other operand, so built sub-queries can be
     * combined.
     */
    fun or(other: PhotoQuery): PhotoQuery
    /**
     * Takes no argument, so it acts on the receiver query alone.
     */
    fun not(): PhotoQuery

    // ── 分页 / 排序 ─────────────────────────────────────────────────────────
    fun limit(n: Int): PhotoQuery
    fun offset(n: Int): PhotoQuery
    fun orderBy(spec: OrderSpec): PhotoQuery

    /**
     * 执行查询，返回终止快照。
     */
    suspend fun execute(): List<Photo>

    /**
     * 执行查询，返回 Flow 响应式流。
     */
    fun executeStream(): Flow<List<Photo>>

    /** 执行查询，返回符合条件的数量。 */
    suspend fun count(): Int
}
