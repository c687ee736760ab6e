/*
 * Describes how photo query results are ordered, as a serializable sealed set of data-only
 * variants; Composite holds a list of further specs, which may include other Composite ones.
 */
package me.quanebex.colorprism2.photo.api.query

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.photo.api.model.HsvTriple
import me.quanebex.colorprism2.photo.api.model.TagDimension

/**
 * 排序规范。
 */
@Serializable
sealed interface OrderSpec {
    /**
     * desc defaults to true, so descending unless stated.
     */
    @Serializable
    data class ByCaptureTime(val desc: Boolean = true) : OrderSpec

    @Serializable
    data class ByColorDistance(val target: HsvTriple) : OrderSpec

    @Serializable
    data class ByRandom(val seed: Long? = null) : OrderSpec

    @Serializable
    data class ByTagConfidence(
        val dimension: TagDimension,
        val desc: Boolean = true,
    ) : OrderSpec

    /**
     * Nothing here rejects an empty specs list or nesting.
     */
    @Serializable
    data class Composite(val specs: List<OrderSpec>) : OrderSpec
}
