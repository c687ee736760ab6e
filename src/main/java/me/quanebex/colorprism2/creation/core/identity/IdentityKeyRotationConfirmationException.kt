/*
 * Thrown when a key rotation confirmation does not match the pending operation; it is an
 * IllegalStateException.
 */
package me.quanebex.colorprism2.creation.core.identity

class IdentityKeyRotationConfirmationException :
    IllegalStateException("The key rotation confirmation did not match the pending operation")
