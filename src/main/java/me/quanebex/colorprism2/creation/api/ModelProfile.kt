/*
 * A role's model settings at one revision; the API key is reported only as configured or not.
 */
package me.quanebex.colorprism2.creation.api

data class ModelProfile(
    val profileId: String,
    val role: ModelProfileRole,
    val revision: Long,
    val baseUrl: String,
    val model: String,
    val parameters: ModelParameters,
    val apiKeyConfigured: Boolean,
    // Fields this profile overrides.
    val overriddenFields: Set<ModelProfileField> = emptySet(),
)
