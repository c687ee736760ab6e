/*
 * Names the profile fields, each paired with its string wire value.
 */
package me.quanebex.colorprism2.creation.api

enum class ModelProfileField(
    val wireValue: String,
) {
    BASE_URL("base_url"),
    API_KEY("api_key"),
    MODEL("model"),
    PARAMETERS("parameters"),
}
