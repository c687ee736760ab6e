/*
 * Wraps a photo's Long id; serialization writes the bare number.
 */
package me.quanebex.colorprism2.photo.api.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PhotoId(val value: Long)
