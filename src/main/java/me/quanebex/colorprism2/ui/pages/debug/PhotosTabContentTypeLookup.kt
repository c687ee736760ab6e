/*
 * Maps a list index to the content type of the photo index entry there, using the given function.
 */
package me.quanebex.colorprism2.ui.pages.debug

import me.quanebex.colorprism2.photo.api.model.PhotoIndex

class PhotosTabContentTypeLookup(
    private val contentType: Function1<PhotoIndex, Any?>,
    private val items: List<PhotoIndex>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
