/*
 * Content-type function for string items that always returns null, so all strings share one type.
 */
package com.dranovan.qianling.ui

object StringNullContentType : (String) -> Any? {
    override fun invoke(item: String): Any? {
        return null
    }
}
