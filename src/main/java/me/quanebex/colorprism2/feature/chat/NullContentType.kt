package me.quanebex.colorprism2.feature.chat

// Default content type for lazy list items: none.
public object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): kotlin.Nothing? = null
}
