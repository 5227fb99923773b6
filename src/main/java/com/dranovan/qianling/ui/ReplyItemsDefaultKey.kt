package com.dranovan.qianling.ui

/**
 * Always returns null, so no reply gets an explicit key.
 */
internal object ReplyItemsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(replyItem: Any?): Nothing? = null
}
