/*
 * The possible overall outcomes of a model profile test.
 */
package me.quanebex.colorprism2.creation.api

enum class ModelProfileTestStatus {
    PASSED,
    CONFIGURATION_VALID,
    FAILED,
}
