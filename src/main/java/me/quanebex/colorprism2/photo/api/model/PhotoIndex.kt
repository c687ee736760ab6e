package me.quanebex.colorprism2.photo.api.model

import kotlinx.serialization.Serializable

/**
 * 照片 + 其全部标签的扁平视图。
 */
@Serializable
public data class PhotoIndex(
    val photo: Photo,
    val tags: List<Tag> = emptyList(),
) {
    /** 按维度过滤：某维度下的标签列表。 */
    fun tagsOf(dimension: TagDimension): List<Tag> = tags.filter { it.dimension == dimension }

    /** 按维度取值：某维度下的 value 列表。 */
    fun tagValues(dimension: TagDimension): List<String> = tagsOf(dimension).map { it.value }
}
