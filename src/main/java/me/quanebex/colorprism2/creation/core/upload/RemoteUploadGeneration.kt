/*
 * Holds an upload generation ID and an object version that may be null.
 */
package me.quanebex.colorprism2.creation.core.upload

data class RemoteUploadGeneration(
    val id: String,
    val objectVersion: String?,
)
