/*
 * Carries the HTTP status and the nullable error code of a failed identity request, and puts both
 * in the message.
 */
package me.quanebex.colorprism2.creation.core.identity

class IdentityHttpException(
    val status: Int,
    val code: String?,
) : Exception("Identity request failed with status $status and code $code")
