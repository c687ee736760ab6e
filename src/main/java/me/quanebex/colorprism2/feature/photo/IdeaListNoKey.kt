/*
 * Key function that returns null for every item, whatever its value.
 */
package me.quanebex.colorprism2.feature.photo

object IdeaListNoKey: (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
