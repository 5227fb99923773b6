package com.dranovan.qianling.ui

// Maps a list index to the content type for the provider list.
class ProviderItemContentType(
    private val contentType: (ModelProvider) -> Any?,
    private val items: List<ModelProvider>,
) : (Int) -> Any? {
    /**
     * Same indexing rule as the key mapper: an index past the end throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
