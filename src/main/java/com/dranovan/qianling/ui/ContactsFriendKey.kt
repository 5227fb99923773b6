/*
 * Adapts an item-based key function to lookup by index into items.
 */
package com.dranovan.qianling.ui

/** 联系人各列表项的 key 获取函数（按下标取项） */
class ContactsFriendKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
