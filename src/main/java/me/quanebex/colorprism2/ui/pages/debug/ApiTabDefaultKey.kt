/*
 * Key function that returns null for any item, the only value Void? allows.
 */
package me.quanebex.colorprism2.ui.pages.debug

object ApiTabDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
