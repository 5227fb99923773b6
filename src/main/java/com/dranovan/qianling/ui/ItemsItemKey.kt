/*
 * Returns the key selector's result for the item at index, which becomes its key.
 */
package com.dranovan.qianling.ui

/**
 * items 块的项寻址键适配器：用给定的 key 选择器的结果作为键。
 */
class ItemsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
