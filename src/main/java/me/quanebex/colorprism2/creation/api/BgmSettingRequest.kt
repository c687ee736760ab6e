/*
 * Holds a setting to send, typed with the Request enums and carrying no raw strings.
 */
package me.quanebex.colorprism2.creation.api

data class BgmSettingRequest(
    val id: BgmId,
    val source: BgmSourceRequest,
    val licenseRef: String,
    val gainDb: Double,
    val loopMode: BgmLoopModeRequest,
    val trimInMillis: Long,
    val trimOutMillis: Long,
    val fadeInMillis: Long,
    val fadeOutMillis: Long
)
