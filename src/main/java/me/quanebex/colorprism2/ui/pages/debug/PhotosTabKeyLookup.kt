/*
 * Turns an index into the key of the photo index entry at that position, using the given key
 * function.
 */
package me.quanebex.colorprism2.ui.pages.debug

import me.quanebex.colorprism2.photo.api.model.PhotoIndex

class PhotosTabKeyLookup(
    private val key: Function1<PhotoIndex, Any>,
    private val items: List<PhotoIndex>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
