/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.dranovan.qianling.ui

object ContactsFriendNullContentType : (Any?) -> Any? { override fun invoke(p: Any?) = null }
