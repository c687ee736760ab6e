/*
 * Turns a per-item key function into a lookup by index: it reads items[index], then applies key.
 */
package me.quanebex.colorprism2.feature.settings

class KeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
