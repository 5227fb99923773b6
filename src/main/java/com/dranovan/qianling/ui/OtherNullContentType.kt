package com.dranovan.qianling.ui

/**
 * Same as NullContentType, but takes any argument, including null.
 */
object OtherNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
