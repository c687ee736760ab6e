/*
 * Answers photo queries by filtering, sorting and paging an in-memory list of `PhotoIndex`
 * entries. `SnapshotPhotoQuery` is immutable: each builder call returns a new instance over the
 * same snapshot, with the new condition joined to the existing predicate by logical AND, or with
 * the order, limit or offset replaced. Nothing is evaluated until `execute`, `executeStream` or
 * `count` calls `evaluate`, which filters first, then sorts, then applies offset and limit. `and`
 * and `or` are the exception: they evaluate the other query at the moment they are called.
 */
package me.quanebex.colorprism2.photo.core

import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import me.quanebex.colorprism2.photo.api.model.HsvTriple
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.PhotoId
import me.quanebex.colorprism2.photo.api.model.PhotoIndex
import me.quanebex.colorprism2.photo.api.model.TagDimension
import me.quanebex.colorprism2.photo.api.query.OrderSpec
import me.quanebex.colorprism2.photo.api.query.PhotoQuery

class SnapshotPhotoQuery(
    private val snapshot: List<PhotoIndex>,
    private val predicate: (PhotoIndex) -> Boolean = { true },
    private val order: List<OrderSpec> = emptyList(),
    private val limitValue: Int? = null,
    private val offsetValue: Int = 0,
) : PhotoQuery {
    // A value that is blank after trimming matches every photo. Otherwise the match is a
    // case-insensitive substring test against the display name or any tag value.
    override fun fullText(value: String): PhotoQuery {
        val normalized = value.trim().lowercase()
        return withPredicate({ photo ->
            if (normalized.isEmpty()) {
                true
            } else {
                photo.photo.displayName.lowercase().contains(normalized) || photo.tags.any { tag ->
                    tag.value.lowercase().contains(normalized)
                }
            }
        })
    }

    // Exact, case-sensitive match on both the dimension and the value of a single tag.
    override fun tag(dim: TagDimension, value: String): PhotoQuery =
        withPredicate({ photo ->
            photo.tags.any { tag ->
                tag.dimension == dim && tag.value == value
            }
        })

    override fun tagLike(dim: TagDimension, pattern: String): PhotoQuery {
        val trimmed = pattern.trim().lowercase()
        // `%` is stripped rather than treated as a wildcard, so `"%Sun%"` becomes `"sun"` and
        // works as a case-insensitive substring test. A pattern made only of `%` matches any photo
        // that has a tag in that dimension.
        val normalized = trimmed.replace("%", "")
        return withPredicate({ photo ->
            photo.tags.any { tag ->
                tag.dimension == dim && tag.value.lowercase().contains(normalized)
            }
        })
    }

    override fun color(target: HsvTriple, tolerance: Float): PhotoQuery {
        require(tolerance >= 0f) { "tolerance must be non-negative" }
        // A photo matches if any of its tags has an HSV value within `tolerance` of the target.
        // Tags without HSV never match.
        return withPredicate({ photo ->
            photo.tags.any { tag ->
                val hsv = tag.hsv ?: return@any false
                hsv.distanceTo(target) <= tolerance
            }
        })
    }

    override fun timeRange(from: Instant?, to: Instant?): PhotoQuery {
        require(from == null || to == null || from <= to) { "from must not be after to" }
        // Photos with no capture time are always excluded, even when both bounds are null.
        return withPredicate({ photo ->
            val capturedAt = photo.photo.capturedAt ?: return@withPredicate false
            (from == null || capturedAt >= from) && (to == null || capturedAt <= to)
        })
    }

    override fun geoNear(lat: Double, lng: Double, radiusMeters: Double): PhotoQuery {
        require(lat in -90.0..90.0 && lng in -180.0..180.0 && radiusMeters >= 0.0)
        // Only the arguments are validated; no item is filtered out by location.
        return withPredicate({ _ -> true })
    }

    // Both `and` and `or` return a query that keeps this query's order, limit and offset.
    override fun and(other: PhotoQuery): PhotoQuery =
        combine(other) { left, right -> left && right }

    override fun or(other: PhotoQuery): PhotoQuery =
        combine(other) { left, right -> left || right }

    // Only the predicate is negated. The order, limit and offset carry over unchanged.
    override fun not(): PhotoQuery =
        SnapshotPhotoQuery(
            snapshot = snapshot,
            predicate = { !predicate(it) },
            order = order,
            limitValue = limitValue,
            offsetValue = offsetValue,
        )

    // The new spec is appended, so it only breaks ties left by the specs already present.
    override fun orderBy(spec: OrderSpec): PhotoQuery =
        withPredicate(order = order + spec)

    override fun limit(n: Int): PhotoQuery {
        require(n >= 0) { "limit must be non-negative" }
        return withPredicate(limitValue = n)
    }

    override fun offset(n: Int): PhotoQuery {
        require(n >= 0) { "offset must be non-negative" }
        return withPredicate(offsetValue = n)
    }

    override suspend fun execute(): List<Photo> =
        evaluate().map { it.photo }

    // Emits a single evaluated list and then completes. The snapshot is not observed for changes.
    override fun executeStream(): Flow<List<Photo>> =
        flow { emit(execute()) }

    // Counts after offset and limit are applied, so the result is the size of the returned page
    // rather than the total number of matches.
    override suspend fun count(): Int =
        evaluate().size

    private fun evaluate(): List<PhotoIndex> {
        val matched = snapshot.filter(predicate)
        val ordered = if (order.isEmpty()) matched else applyOrder(matched, order)
        // Both bounds are clipped to the list size. With 10 matches, offset 8 and limit 5, `end`
        // is min(13, 10) = 10 and two items are returned; offset 15 gives an empty list instead of
        // an exception.
        val safeOffset = offsetValue.coerceAtMost(ordered.size)
        val safeLimit = limitValue
        val end = if (safeLimit == null) ordered.size else (safeOffset + safeLimit).coerceAtMost(ordered.size)
        return ordered.subList(safeOffset, end)
    }

    private fun combine(other: PhotoQuery, op: (Boolean, Boolean) -> Boolean): PhotoQuery {
        // The other query's matching ids are computed once, here, including its own order and
        // paging. Only its resulting id set enters the new predicate.
        val right = snapshotIds(other)
        return SnapshotPhotoQuery(
            snapshot = snapshot,
            predicate = { photo -> op(predicate(photo), right.contains(photo.photo.id)) },
            order = order,
            limitValue = limitValue,
            offsetValue = offsetValue,
        )
    }

    private fun snapshotIds(other: PhotoQuery): Set<PhotoId> =
        when (other) {
            is SnapshotPhotoQuery -> other.evaluate().map { it.photo.id }.toSet()
            else -> throw IllegalArgumentException("PhotoQuery implementations must share the same snapshot")
        }

    private fun withPredicate(
        appended: (PhotoIndex) -> Boolean = { true },
        order: List<OrderSpec> = this.order,
        limitValue: Int? = this.limitValue,
        offsetValue: Int = this.offsetValue,
    ): SnapshotPhotoQuery =
        SnapshotPhotoQuery(
            snapshot = snapshot,
            predicate = { photo -> predicate(photo) && appended(photo) },
            order = order,
            limitValue = limitValue,
            offsetValue = offsetValue,
        )

    private fun applyOrder(items: List<PhotoIndex>, specs: List<OrderSpec>): List<PhotoIndex> {
        // Composite specs are flattened one level. The first non-zero comparison decides the
        // order, and when every spec ties, photos fall back to ascending id so the order is
        // deterministic.
        val comparator = Comparator<PhotoIndex> { left, right ->
            specs.flatMap { spec ->
                when (spec) {
                    is OrderSpec.Composite -> spec.specs
                    else -> listOf(spec)
                }
            }.fold(0) { acc, spec ->
                if (acc != 0) acc else compareBySpec(left, right, spec)
            }.takeIf { it != 0 } ?: left.photo.id.value.compareTo(right.photo.id.value)
        }
        return items.sortedWith(comparator)
    }

    private fun compareBySpec(left: PhotoIndex, right: PhotoIndex, spec: OrderSpec): Int =
        when (spec) {
            is OrderSpec.ByCaptureTime -> compareNullable(left.photo.capturedAt, right.photo.capturedAt, spec.desc)
            is OrderSpec.ByTagConfidence -> {
                // Each photo is ranked by its highest confidence in the requested dimension.
                // Photos without such a tag sort last when ascending and first when descending,
                // because `compareNullable` negates after placing null.
                val leftValue = left.tags
                    .filter { it.dimension == spec.dimension }
                    .maxOfOrNull { it.confidence }
                val rightValue = right.tags
                    .filter { it.dimension == spec.dimension }
                    .maxOfOrNull { it.confidence }
                compareNullable(leftValue, rightValue, spec.desc)
            }
            is OrderSpec.ByColorDistance -> {
                // Each photo is ranked by the nearest of its HSV tags to the target, always
                // nearest first. Photos with no HSV tags go last.
                val leftValue = left.tags.mapNotNull { it.hsv?.distanceTo(spec.target) }.minOrNull()
                val rightValue = right.tags.mapNotNull { it.hsv?.distanceTo(spec.target) }.minOrNull()
                compareNullable(leftValue, rightValue, false)
            }
            is OrderSpec.ByRandom -> {
                val leftKey = stableRandomKey(left.photo.id, spec.seed)
                val rightKey = stableRandomKey(right.photo.id, spec.seed)
                leftKey.compareTo(rightKey)
            }
            is OrderSpec.Composite -> 0
        }

    private fun <T : Comparable<T>> compareNullable(left: T?, right: T?, desc: Boolean): Int {
        val base = when {
            left == null && right == null -> 0
            // Null ranks after any value. Negating for `desc` moves nulls to the front as well.
            left == null -> 1
            right == null -> -1
            else -> left.compareTo(right)
        }
        return if (desc) -base else base
    }

    private fun stableRandomKey(id: PhotoId, seed: Long?): Long {
        // A null seed behaves like seed 0. The key depends only on the id and the seed, so the
        // same pair always produces the same order, and Long overflow simply wraps.
        val mixedSeed = seed ?: 0L
        return (id.value ushr 16) xor (1103515245L * id.value + mixedSeed * 12345L)
    }
}
