/*
 * Turns a JSON object's "media_references" array into typed media references, in input order. It
 * skips malformed entries and keeps only the first entry for each stable identity.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaType

fun JsonObject.toIdeaMediaReferences(): List<IdeaMediaReference> {
    // Stable identities already emitted; later duplicates are dropped.
    val seen = mutableSetOf<String>()
    // A missing or non-array field yields an empty list rather than an error.
    return (this["media_references"] as? JsonArray ?: JsonArray(emptyList()))
        .mapNotNull { element ->
            val item = element as? JsonObject
            // Entries that are not objects, or that lack a non-empty type or media_type, are
            // skipped.
            val type = item?.stringOrNull("type") ?: return@mapNotNull null
            val mediaTypeText = item.stringOrNull("media_type") ?: return@mapNotNull null
            // Unrecognized media type strings map to UNKNOWN, while the raw text is still carried
            // along.
            val mediaType = mediaTypeText.toIdeaMediaType()
            // A known type that lacks its own key is dropped. Any other type becomes Unknown,
            // taking its target id from asset_id, then preview_key, then id, or else the type
            // string itself.
            val reference = when (type) {
                "curated_preview" -> item.stringOrNull("preview_key")
                    ?.let { IdeaMediaReference.CuratedPreview(it, mediaType, mediaTypeText) }
                "private_asset" -> item.stringOrNull("asset_id")
                    ?.let { IdeaMediaReference.PrivateAsset(it, mediaType, mediaTypeText) }
                else -> IdeaMediaReference.Unknown(
                    rawType = type,
                    stableTargetId = item.stringOrNull("asset_id")
                        ?: item.stringOrNull("preview_key")
                        ?: item.stringOrNull("id")
                        ?: type,
                    mediaType = mediaType,
                    rawMediaType = mediaTypeText,
                )
            } ?: return@mapNotNull null
            reference.takeIf { seen.add(it.stableIdentity) }
        }
}

private fun String.toIdeaMediaType(): IdeaMediaType = when (this) {
    "image" -> IdeaMediaType.IMAGE
    "motion_photo" -> IdeaMediaType.MOTION_PHOTO
    "video" -> IdeaMediaType.VIDEO
    else -> IdeaMediaType.UNKNOWN
}

/**
 * Non-primitive values, JSON null and empty strings all read as null.
 */
private fun JsonObject.stringOrNull(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotEmpty)
