/*
 * Two-state flag for whether an export is still pending or has been published.
 */
package me.quanebex.colorprism2.creation.core.export

enum class ExportPublication {
    PENDING,
    PUBLISHED,
}
