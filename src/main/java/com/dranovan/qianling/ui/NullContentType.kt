/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.dranovan.qianling.ui

object NullContentType : (Any?) -> Nothing? {
    operator override fun invoke(it: Any?) = null
}
