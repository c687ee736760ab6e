/*
 * Pairs a schema name with its JSON object; strict defaults to true.
 */
package me.quanebex.colorprism2.ai

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class JsonSchema(
    val name: String,
    val schema: JsonObject,
    val strict: Boolean = true,
)
