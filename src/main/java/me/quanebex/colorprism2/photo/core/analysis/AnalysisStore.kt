/*
 * Declares suspending byte storage addressed by kind and key, with per-kind listing and batched
 * mutations.
 */
package me.quanebex.colorprism2.photo.core.analysis

interface AnalysisStore {
    suspend fun read(kind: String, key: String): ByteArray?
    suspend fun write(kind: String, key: String, value: ByteArray)
    suspend fun list(kind: String): List<Pair<String, ByteArray>>
    suspend fun apply(mutations: List<AnalysisMutation>)
}
