/*
 * Sends a reply keyed by the item's id through Api.fishReply.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem

internal suspend fun sendFishReply(token: String, item: FishItem, reply: String): Boolean =
    Api.fishReply(token, item.id, reply)
