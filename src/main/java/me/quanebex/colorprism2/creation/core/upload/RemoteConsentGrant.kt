package me.quanebex.colorprism2.creation.core.upload

/**
 * A consent grant created on the server; its id is sent with every upload session of the batch.
 */
data class RemoteConsentGrant(val id: String)
