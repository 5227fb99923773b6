/*
 * Maps a list index to the key the supplied function gives that item.
 */
package com.dranovan.qianling.ui

class ContactChatKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
