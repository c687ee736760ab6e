/*
 * One catalog problem, with a message and a retryable flag.
 */
package me.quanebex.colorprism2.creation.api

data class StoryCatalogIssue(
    val code: String,
    val title: String?,
    val message: String,
    val retryable: Boolean
)
