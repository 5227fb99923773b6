package com.dranovan.qianling.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws, and a null content type is passed through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
