/*
 * Holds a remote creation session ID plus a version defaulting to 1.
 */
package me.quanebex.colorprism2.creation.core.upload

data class RemoteCreationSession(
    val id: String,
    val version: Long = 1L,
)
