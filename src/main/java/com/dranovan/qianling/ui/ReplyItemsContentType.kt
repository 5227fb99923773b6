/*
 * Turns a content-type function over replies into one over list indices by looking up items[index]
 * first.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.ReplyItem

internal class ReplyItemsContentType(private val contentType: ((Any?) -> Any?), private val items: List<ReplyItem>) : ((Int) -> Any?) {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
