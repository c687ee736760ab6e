/*
 * The two profile roles, each paired with its string wire value.
 */
package me.quanebex.colorprism2.creation.api

enum class ModelProfileRole(
    val wireValue: String,
) {
    DIRECTOR("director"),
    VIDEO("video"),
}
