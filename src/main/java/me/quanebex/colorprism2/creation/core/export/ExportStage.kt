/*
 * Lists the values an ExportOperationRecord's stage may take; the entity keeps stage as text.
 */
package me.quanebex.colorprism2.creation.core.export

enum class ExportStage {
    CREATED,
    NEEDS_DESTINATION,
    WRITING,
    VERIFIED,
    COMPLETED,
    FAILED,
}
