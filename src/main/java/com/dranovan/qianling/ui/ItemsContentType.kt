/*
 * Maps an index to the contentType selector's result for that item; an out-of-range index throws.
 */
package com.dranovan.qianling.ui

/**
 * items 块的内容类型适配器：按项取数据后用给定的 contentType 选择器。
 */
class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
