package com.dranovan.qianling.ui

/**
 * Always returns null whatever the item, so every item gets one content type.
 */
object ContactsItemNullContentType13 : (Any?) -> Any? { override fun invoke(p: Any?) = null }
