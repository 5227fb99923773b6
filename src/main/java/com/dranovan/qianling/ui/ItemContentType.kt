/*
 * Maps a list index to its item's content type through the string-based lambda.
 */
package com.dranovan.qianling.ui

class ItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
