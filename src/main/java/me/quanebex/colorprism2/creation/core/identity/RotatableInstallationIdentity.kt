/*
 * Adds a key version and two-step rotation: first stage the next key, then commit it.
 */
package me.quanebex.colorprism2.creation.core.identity

interface RotatableInstallationIdentity : InstallationIdentity {
    val keyVersion: Int

    fun stageNext(): StagedInstallationKey
    fun commit(staged: StagedInstallationKey)
}
