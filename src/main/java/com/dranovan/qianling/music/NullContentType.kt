/*
 * Content-type function that ignores its item and always yields null.
 */
package com.dranovan.qianling.music

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
