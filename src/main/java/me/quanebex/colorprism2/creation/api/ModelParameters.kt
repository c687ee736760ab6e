/*
 * Holds optional model request settings, where a null field means that setting is not given.
 */
package me.quanebex.colorprism2.creation.api

data class ModelParameters(
    val temperature: Double? = null,
    val maxTokens: Int? = null,
    val topP: Double? = null,
    val presencePenalty: Double? = null,
    val frequencyPenalty: Double? = null,
    val seed: Int? = null,
    val timeoutSeconds: Double? = null,
)
