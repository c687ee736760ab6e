package me.quanebex.colorprism2.feature.photo

/** Content type for resolved media grid items. */
private class MediaContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items, but every item gets a null content
        // type.
        items[index]
        return null
    }
}
