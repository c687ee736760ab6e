/*
 * Lists the origins a tag can have: local analysis kinds, a remote LLM, or manual entry.
 */
package me.quanebex.colorprism2.photo.api.model

import kotlinx.serialization.Serializable

@Serializable
enum class TagSource { LOCAL, LOCAL_EXIF, LOCAL_OCR, LOCAL_COLOR, REMOTE_LLM, MANUAL }
