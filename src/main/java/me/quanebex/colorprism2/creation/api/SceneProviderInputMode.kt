/*
 * Provider input modes, each carrying a lowercase snake_case wireValue such as "unknown".
 */
package me.quanebex.colorprism2.creation.api

enum class SceneProviderInputMode(val wireValue: String) {
    I2V_FIRST_FRAME("i2v_first_frame"),
    R2VA_REFERENCE_IMAGES("r2va_reference_images"),
    UNKNOWN("unknown"),
}
