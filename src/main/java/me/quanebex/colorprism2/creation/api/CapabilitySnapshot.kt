/*
 * Holds one capability response, with contract versions, upgrade state, limits, output spec and
 * feature flags, and passes feature lookups to its features object.
 */
package me.quanebex.colorprism2.creation.api

data class CapabilitySnapshot(
    val requestId: String,
    val contractVersion: String,
    val minimumSupportedClientContractVersion: String,
    val upgradeRequired: Boolean,
    val upgradeUrl: String?,
    val limits: CapabilityLimits,
    val outputSpec: CapabilityOutputSpec,
    val features: CapabilityFeatures,
) {
    fun feature(feature: CapabilityFeature): Boolean = features.isEnabled(feature)

    val unknownFeatures: Map<String, Boolean>
        get() = features.unknownFeatures

    /**
     * True when any one of the three checks holds: an upgrade is required, the output spec differs
     * from P0, or the features report read-only.
     */
    fun isReadOnly(): Boolean {
        return upgradeRequired || outputSpec.isReadOnly() || features.isReadOnly
    }
}
