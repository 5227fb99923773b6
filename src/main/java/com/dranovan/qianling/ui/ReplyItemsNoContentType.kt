package com.dranovan.qianling.ui

/**
 * Always returns null, so all replies share one content type.
 */
internal object ReplyItemsNoContentType : (Any?) -> Nothing? {
  override fun invoke(replyItem: Any?): Nothing? = null
}
