/*
 * Audio failure policy as reported, with UNKNOWN, which requests cannot set.
 */
package me.quanebex.colorprism2.creation.api

enum class AudioFailurePolicy {
    FAIL_OUTPUT,
    DROP_OPTIONAL_BGM,
    UNKNOWN,
}
