/*
 * Adapts an item-based key function to lookup by index into items.
 */
package com.dranovan.qianling.ui

class ContactsGroupKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
