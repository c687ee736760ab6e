package me.quanebex.colorprism2.photo.api.model

import kotlinx.serialization.Serializable

/**
 * 单条标签。
 *
 * @property photoId                所属照片
 * @property dimension              标签维度
 * @property value                  标签值
 * @property hsv                    颜色值，仅 COLOR 维携带，其余维为 null
 * @property confidence             打分，范围 [0, 1]
 * @property source                 来源
 */
@Serializable
public data class Tag(
    val photoId: PhotoId,
    val dimension: TagDimension,
    val value: String,
    val hsv: HsvTriple? = null,
    val confidence: Float = 1.0f,
    val source: TagSource = TagSource.LOCAL,
) {
    /**
     * These checks run on every construction, copy() included, so no Tag can break them.
     */
    init {
        // COLOR 维必须有 HSV，非 COLOR 维 HSV 不该出现
        require(!(dimension == TagDimension.COLOR && hsv == null)) {
            "COLOR tags must include an HsvTriple (规约 B-9)."
        }
        require(!(dimension != TagDimension.COLOR && hsv != null)) {
            "Only COLOR tags may carry an HsvTriple (规约 B-9)."
        }
        // Both bounds are inclusive, and a NaN confidence fails the check and throws
        // IllegalArgumentException.
        require(confidence in 0f..1f) { "confidence must be in [0, 1]" }
    }
}
