/*
 * Sends text for the item's id through Api.sendFishChat and returns its possibly null material
 * unchanged.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishChatMaterial
import com.dranovan.qianling.data.FishItem

internal suspend fun fetchFishMaterial(token: String, item: FishItem, text: String): FishChatMaterial? =
    Api.sendFishChat(token, item.id, text)
