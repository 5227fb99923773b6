/*
 * Turns a reply-key function into an index-based one by looking up items[index], keeping the key
 * non-null.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.ReplyItem

internal class ReplyItemsKey(private val key: ((Any?) -> Any), private val items: List<ReplyItem>) : ((Int) -> Any) {
  override fun invoke(index: Int): Any = key(items[index])
}
