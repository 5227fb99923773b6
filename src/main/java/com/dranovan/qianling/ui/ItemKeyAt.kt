package com.dranovan.qianling.ui

// Maps a list index to the key of the item at that index.
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and the key must be non-null.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
