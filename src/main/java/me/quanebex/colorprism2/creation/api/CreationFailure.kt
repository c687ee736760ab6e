/*
 * Models a closed set of creation failures: three cases with no data, and data classes holding a
 * code, a nullable request id and, for Rejected, optional diagnostic, stage, violation and
 * field-path detail.
 */
package me.quanebex.colorprism2.creation.api

sealed interface CreationFailure {
    data object Offline : CreationFailure
    data object AuthenticationRequired : CreationFailure
    data object IdentityRevoked : CreationFailure

    data class Conflict(
        val code: String,
        val requestId: String?,
        val userAction: String? = null,
    ) : CreationFailure

    data class Rejected(
        val code: String,
        val requestId: String?,
        val userAction: String?,
        val diagnosticId: String? = null,
        val failureStage: String? = null,
        val violationCode: String? = null,
        val fieldPath: String? = null,
    ) : CreationFailure

    /**
     * Carries no code, only the nullable request id.
     */
    data class Unknown(val requestId: String?) : CreationFailure
}
