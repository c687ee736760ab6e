/*
 * A signing key returned by stageNext and later passed to commit.
 */
package me.quanebex.colorprism2.creation.core.identity

interface StagedInstallationKey : SigningInstallationKey
