package me.quanebex.colorprism2.feature.chat

/**
 * An index outside the list throws here, the same as in ItemKeyLookup.
 */
class ItemTypeLookup(
    private val items: List<me.quanebex.colorprism2.creation.api.DraftScene>
) : (Int) -> Any? {
    // The item is only read for its index check; every item has the same (null) content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
