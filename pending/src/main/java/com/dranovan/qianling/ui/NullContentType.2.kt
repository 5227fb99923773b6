package com.dranovan.qianling.ui

/**
 * Gives every item no content type, whatever the string is.
 */
object NullContentType : (String) -> Any? {
    override fun invoke(p1: String): Any? {
        return null
    }
}
