package me.quanebex.colorprism2.feature.chat

// Default content type for grid items: none.
private object NullContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
