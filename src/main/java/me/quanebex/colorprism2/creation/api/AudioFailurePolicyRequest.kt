/*
 * Policy values a request can set; unlike AudioFailurePolicy, it has no UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

enum class AudioFailurePolicyRequest {
    FAIL_OUTPUT,
    DROP_OPTIONAL_BGM,
}
