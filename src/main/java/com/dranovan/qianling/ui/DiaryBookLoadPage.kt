/*
 * Fetches one numbered page of the fish's partner memories through Api, using the given token.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem

internal suspend fun loadDiaryPage(token: String, fish: FishItem, page: Int) =
  Api.partnerMemories(token, fish.id, page, "")
