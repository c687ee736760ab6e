/*
 * Keeps analysis data in a map keyed by kind and key pairs, held only in memory.
 */
package me.quanebex.colorprism2.photo.core.analysis

class InMemoryAnalysisStore : AnalysisStore {
    private val values = mutableMapOf<Pair<String, String>, ByteArray>()

    override suspend fun read(kind: String, key: String): ByteArray? =
        values[kind to key]

    override suspend fun list(kind: String): List<Pair<String, ByteArray>> =
        values.filterKeys { it.first == kind }.map { it.key.second to it.value }

    override suspend fun write(kind: String, key: String, value: ByteArray) {
        values[kind to key] = value
    }

    override suspend fun apply(mutations: List<AnalysisMutation>) {
        // Mutations run in list order on a copy, so a later mutation for the same kind and key
        // overrides an earlier one, and a null value removes the entry.
        val next = values.toMutableMap()
        mutations.forEach { mutation ->
            val value = mutation.value
            if (value == null) {
                next.remove(mutation.kind to mutation.key)
            } else {
                next[mutation.kind to mutation.key] = value
            }
        }
        values.clear()
        values.putAll(next)
    }
}
