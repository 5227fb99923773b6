/*
 * A function object that ignores its argument and always returns null.
 */
package com.dranovan.qianling.ui

object NullItem : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
