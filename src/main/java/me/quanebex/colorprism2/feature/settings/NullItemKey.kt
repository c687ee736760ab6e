package me.quanebex.colorprism2.feature.settings

// Default item key: no key for any item.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, gets a null key.
     */
    override fun invoke(item: Any?): Any? = null
}
