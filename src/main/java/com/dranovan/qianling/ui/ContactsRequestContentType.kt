/*
 * Turns an item-based contentType function into one looked up by index; indices outside items
 * throw.
 */
package com.dranovan.qianling.ui

/** 联系人各列表项的 contentType 获取函数（按下标取项） */
class ContactsRequestContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
