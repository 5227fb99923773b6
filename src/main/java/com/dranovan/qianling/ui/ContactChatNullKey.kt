/*
 * Key function that ignores its item and always returns null.
 */
package com.dranovan.qianling.ui

object ContactChatNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
