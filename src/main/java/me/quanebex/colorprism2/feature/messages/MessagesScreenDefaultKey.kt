/*
 * Key function that ignores its item and always returns null.
 */
package me.quanebex.colorprism2.feature.messages

object MessagesScreenDefaultKey: (Any?) -> Any?
{
    override fun invoke(item: Any?): Any?
    {
        return null
    }

}
