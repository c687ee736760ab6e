/*
 * Pairs a blocking issue's code with a message that may be null.
 */
package me.quanebex.colorprism2.creation.api

data class QuoteBlockingIssue(
    val code: String,
    val message: String?,
)
