/*
 * Names one keyed value of some kind for a batch; the value is nullable.
 */
package me.quanebex.colorprism2.photo.core.analysis

data class AnalysisMutation(
    val kind: String,
    val key: String,
    val value: ByteArray?,
)
