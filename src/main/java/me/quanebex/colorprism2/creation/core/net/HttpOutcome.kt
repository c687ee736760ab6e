/*
 * Carries an HTTP status, response body, optional request id and an identity-unavailable flag.
 */
package me.quanebex.colorprism2.creation.core.net

data class HttpOutcome(
    val status: Int,
    val body: String,
    val requestId: String?,
    val identityUnavailable: Boolean = false,
)
