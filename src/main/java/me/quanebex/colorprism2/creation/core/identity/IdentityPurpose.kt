/*
 * Names three identity purposes, each carrying a fixed lowercase wireValue string.
 */
package me.quanebex.colorprism2.creation.core.identity

enum class IdentityPurpose(val wireValue: String) {
    BOOTSTRAP("bootstrap"),
    RECOVER("recover"),
    KEY_ROTATION("key_rotation"),
}
