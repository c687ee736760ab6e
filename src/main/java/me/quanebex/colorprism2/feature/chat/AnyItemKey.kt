/*
 * Turns a list index into a key by applying key to that item.
 */
package me.quanebex.colorprism2.feature.chat

private class AnyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
