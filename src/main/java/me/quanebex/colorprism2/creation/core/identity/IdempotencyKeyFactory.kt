/*
 * Makes an idempotency key for a scope string and can be supplied as a lambda.
 */
package me.quanebex.colorprism2.creation.core.identity

fun interface IdempotencyKeyFactory {
    fun create(scope: String): String
}
