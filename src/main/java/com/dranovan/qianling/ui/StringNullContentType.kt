package com.dranovan.qianling.ui

/**
 * Gives every item no content type, whatever the string is.
 */
object StringNullContentType : (String) -> Any? {
    override fun invoke(p1: String): Any? {
        return null
    }
}
