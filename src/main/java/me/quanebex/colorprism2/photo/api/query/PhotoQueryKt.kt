@file:JvmName("PhotoQueryKt")

package me.quanebex.colorprism2.photo.api.query

import me.quanebex.colorprism2.photo.api.model.TagDimension

// ── 语法糖 ──────────────────────────────────────────────────────────────────

/** 快捷：全文查询 */
fun PhotoQuery.fullText(v: String): PhotoQuery = fullText(v)

/** 快捷：物体名称模糊匹配 */
fun PhotoQuery.objectLike(pattern: String): PhotoQuery = tagLike(TagDimension.OBJECT, pattern)

/** 快捷：场景精确匹配 */
fun PhotoQuery.sceneIs(scene: String): PhotoQuery = tag(TagDimension.SCENE, scene)
