/*
 * Wraps a per-item content-type function as an index lookup over a fixed list.
 */
package com.dranovan.qianling.music

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
