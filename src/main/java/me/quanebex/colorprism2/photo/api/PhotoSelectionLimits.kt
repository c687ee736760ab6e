/*
 * Holds the compile-time cap on how many items a photo selection may contain.
 */
package me.quanebex.colorprism2.photo.api

object PhotoSelectionLimits {
    const val MAX_ITEMS: Int = 70
}
