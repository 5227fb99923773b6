/*
 * Turns a list index into a key by applying the string key lambda to that item.
 */
package com.dranovan.qianling.ui

class ItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
