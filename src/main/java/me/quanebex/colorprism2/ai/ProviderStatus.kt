/*
 * Holds one provider's reported state and derives its capability flags from the capability set
 * each time they are read.
 */
package me.quanebex.colorprism2.ai

data class ProviderStatus(
    val providerId: String,
    val displayName: String,
    val enabled: Boolean,
    val supportedCapabilities: Set<AICapability>,
    val modelCount: Int,
    val lastError: String? = null,
) {
    val hasVision: Boolean
        get() = supportedCapabilities.contains(AICapability.Vision)
    val hasStructuredJson: Boolean
        get() = supportedCapabilities.contains(AICapability.StructuredJson)
    /**
     * Healthy only while enabled with no recorded error; any non-null lastError counts against it.
     */
    val isHealthy: Boolean
        get() = enabled && lastError == null
}
