/*
 * One dispatched server-sent event: optional id and event type, plus joined data text.
 */
package me.quanebex.colorprism2.creation.core.net

data class ServerSentEvent(
    val id: String?,
    val event: String?,
    val data: String,
)
