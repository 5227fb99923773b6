/*
 * Adapts a per-fish content-type function into an index-based lookup over the given list.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.FishItem

class MyFishContentType(
    private val contentType: (FishItem) -> Any?,
    private val items: List<FishItem>,
) : (Int) -> Any? {
    operator override fun invoke(index: Int) = contentType(items[index])
}
