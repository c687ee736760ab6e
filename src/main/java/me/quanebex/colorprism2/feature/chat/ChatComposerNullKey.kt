package me.quanebex.colorprism2.feature.chat

// Default content type for grid items: none.
private object ChatComposerNullKey : (Any?) -> Nothing? {
    /**
     * Every call returns null, whatever the argument.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
