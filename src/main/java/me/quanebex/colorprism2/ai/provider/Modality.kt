/*
 * Two content kinds, serialized under the lowercase names text and image.
 */
package me.quanebex.colorprism2.ai.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Modality {
    @SerialName("text") TEXT,
    @SerialName("image") IMAGE,
}
