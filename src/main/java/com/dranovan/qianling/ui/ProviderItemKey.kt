package com.dranovan.qianling.ui

// Maps a list index to the item key for the provider list.
class ProviderItemKey(
    private val key: (ModelProvider) -> Any,
    private val items: List<ModelProvider>,
) : (Int) -> Any {
    /**
     * Index must lie within items; this list must be the one the lazy list was given, or keys fall
     * out of step.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
