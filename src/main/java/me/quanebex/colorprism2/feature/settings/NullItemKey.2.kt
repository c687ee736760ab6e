package me.quanebex.colorprism2.feature.settings

/**
 * Yields null for every item.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null, so this key never tells items apart.
     */
    override fun invoke(item: Any?): Any? = null
}
