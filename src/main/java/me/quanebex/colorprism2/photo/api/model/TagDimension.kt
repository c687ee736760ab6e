package me.quanebex.colorprism2.photo.api.model

import kotlinx.serialization.Serializable

/** 标签维度：文本 / 物体 / 颜色 / 元数据 / 场景 / 人脸 */
@Serializable
enum class TagDimension { TEXT, OBJECT, COLOR, META, SCENE, FACE }
