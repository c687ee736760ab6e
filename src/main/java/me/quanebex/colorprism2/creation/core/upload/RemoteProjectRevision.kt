/*
 * Wraps one Long revision number in its own typed value object.
 */
package me.quanebex.colorprism2.creation.core.upload

data class RemoteProjectRevision(
    val revision: Long,
)
