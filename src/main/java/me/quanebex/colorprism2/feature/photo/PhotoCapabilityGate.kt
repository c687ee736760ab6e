/*
 * Lists the capability states that gate photo story creation.
 */
package me.quanebex.colorprism2.feature.photo

enum class PhotoCapabilityGate {
    ALLOWED,
    DISABLED,
    READ_ONLY,
    UNAVAILABLE,
}
