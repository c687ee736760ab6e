/*
 * Translates failures from the creation layer into the reasons the photo screen can show. Only
 * OFFLINE, AUTHENTICATION_REQUIRED, REJECTED and UNKNOWN come from this mapping; the other reasons
 * must be set elsewhere.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.CreationFailure

/** Why an upload did not start; PhotoScreen shows each as one line of text. */
enum class PhotoUploadError {
    CAPABILITY_BLOCKED,
    CONSENT_REQUIRED,
    MEDIA_NOT_READY,
    INVALID_TEMPLATE_ID,
    PROJECT_SELECTION_CHANGED,
    AUTHENTICATION_REQUIRED,
    OFFLINE,
    REJECTED,
    UNKNOWN,
}

/**
 * The `when` has no else branch, so each new CreationFailure subtype must be mapped here before
 * the code compiles. Conflict is shown the same as Rejected, and IdentityRevoked is shown as
 * needing sign-in.
 */
internal fun CreationFailure.toPhotoUploadError(): PhotoUploadError = when (this) {
    CreationFailure.Offline -> PhotoUploadError.OFFLINE
    CreationFailure.AuthenticationRequired,
    CreationFailure.IdentityRevoked -> PhotoUploadError.AUTHENTICATION_REQUIRED
    is CreationFailure.Conflict,
    is CreationFailure.Rejected -> PhotoUploadError.REJECTED
    is CreationFailure.Unknown -> PhotoUploadError.UNKNOWN
}
