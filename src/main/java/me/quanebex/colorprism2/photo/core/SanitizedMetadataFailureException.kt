/*
 * Carries no message or cause; suppression is disabled, but the stack trace is kept.
 */
package me.quanebex.colorprism2.photo.core

internal class SanitizedMetadataFailureException : RuntimeException(null, null, false, true)
