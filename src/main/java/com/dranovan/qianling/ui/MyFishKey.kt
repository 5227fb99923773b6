/*
 * Maps a list index to the key that the per-fish key function gives.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.FishItem

class MyFishKey(
    private val key: (FishItem) -> Any,
    private val items: List<FishItem>,
) : (Int) -> Any {
    operator override fun invoke(index: Int) = key(items[index])
}
