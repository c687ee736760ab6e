/*
 * One named check from a profile test and whether it passed.
 */
package me.quanebex.colorprism2.creation.api

data class ModelProfileTestCheck(
    val name: String,
    val passed: Boolean,
)
