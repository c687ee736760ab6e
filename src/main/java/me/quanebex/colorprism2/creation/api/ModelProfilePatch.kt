package me.quanebex.colorprism2.creation.api

// The API key is write-only here; ModelProfile only reports whether one is configured.
class ModelProfilePatch(
    val baseUrl: String? = null,
    val model: String? = null,
    val apiKey: String? = null,
    val parameters: ModelParameters? = null,
    // Fields to reset to their defaults.
    val resetFields: Set<ModelProfileField> = emptySet(),
) {
    /**
     * Prints the API key as [redacted] even when it is null, so logs never show whether a key was
     * sent.
     */
    override fun toString(): String = "ModelProfilePatch(baseUrl=$baseUrl, model=$model, apiKey=[redacted], parameters=$parameters)"
}
