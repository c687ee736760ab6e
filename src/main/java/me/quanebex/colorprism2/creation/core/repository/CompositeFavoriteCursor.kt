/*
 * Packs two separate paging cursors, one for stories and one for ideas, plus a done flag for each,
 * into one opaque string. encode writes a JSON object, encodes it as URL-safe Base64 without
 * padding and adds a fixed prefix. decode reverses this and yields null for anything it cannot
 * read, so bad input is rejected rather than raised.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The defaults treat a null cursor as a finished stream. Passing the flags explicitly lets a null
 * cursor stand for a stream that has not started yet.
 */
internal data class CompositeFavoriteCursor(
    val storyCursor: String?,
    val ideaCursor: String?,
    val storyDone: Boolean = storyCursor == null,
    val ideaDone: Boolean = ideaCursor == null,
) {
    fun encode(): String {
        val body = JsonObject(
            mapOf(
                "v" to JsonPrimitive(2),
                "story" to (storyCursor?.let { JsonPrimitive(it) } ?: JsonNull),
                "idea" to (ideaCursor?.let { JsonPrimitive(it) } ?: JsonNull),
                "story_done" to JsonPrimitive(storyDone),
                "idea_done" to JsonPrimitive(ideaDone),
            )
        ).toString()
        // The result is the prefix plus Base64 with no '=' characters, so it fits into a URL as
        // is. encode always writes version 2.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(body.toByteArray(Charsets.UTF_8))
    }

    companion object {
        private const val PREFIX = "cp-favorites-"

        fun decode(value: String?): CompositeFavoriteCursor? {
            // A null string or a foreign string without the prefix is turned away before any
            // decoding is tried.
            if (value == null || !value.startsWith(PREFIX)) return null
            // runCatching turns any failure into null. This covers bad Base64, malformed JSON, a
            // root that is not an object, or a v that is not a primitive.
            return runCatching {
                val body = value.removePrefix(PREFIX)
                val root = Json.parseToJsonElement(
                    String(Base64.getUrlDecoder().decode(body), Charsets.UTF_8)
                ).jsonObject
                // v is compared by its text content, so both the number 2 and the string "2"
                // match. Any other version decodes to null.
                when (root["v"]?.jsonPrimitive?.contentOrNull) {
                    "1", "2" -> {
                        val story = root["story"].nullableString()
                        val idea = root["idea"].nullableString()
                        // Version 1 cursors carry no done flags, so they are derived from the missing cursors.
                        CompositeFavoriteCursor(
                            storyCursor = story,
                            ideaCursor = idea,
                            storyDone = if (root["v"]?.jsonPrimitive?.contentOrNull == "2") {
                                // In version 2, a missing or unreadable flag falls back to the
                                // null-cursor rule. For example, story "abc" with no story_done
                                // gives storyDone false.
                                root.booleanValueOrNull("story_done") ?: (story == null)
                            } else story == null,
                            ideaDone = if (root["v"]?.jsonPrimitive?.contentOrNull == "2") {
                                root.booleanValueOrNull("idea_done") ?: (idea == null)
                            } else idea == null,
                        )
                    }
                    else -> null
                }
            }.getOrNull()
        }
    }
}
