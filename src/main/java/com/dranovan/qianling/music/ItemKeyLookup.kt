/*
 * Wraps a per-item key function as an index lookup over a list.
 */
package com.dranovan.qianling.music

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
