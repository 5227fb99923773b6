package com.dranovan.qianling.ui

/**
 * Gives every item a null content type.
 */
object OtherNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
