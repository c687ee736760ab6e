/*
 * The kinds of problem a blueprint check can report, covering schema version, ids, references,
 * positions and beat ranges.
 */
package me.quanebex.colorprism2.creation.api

enum class CreativeBlueprintIssueCode {
    UNSUPPORTED_SCHEMA_VERSION,
    DUPLICATE_ID,
    UNKNOWN_REFERENCE,
    UNKNOWN_EVIDENCE,
    POSITION_INVALID,
    BEAT_RANGE_INVALID,
    BEAT_GAP,
    BEAT_OVERLAP,
    REFERENCE_NOT_BOUND,
    DUPLICATE_REFERENCE_ROLE,
    UNSUPPORTED_ENUM,
}
