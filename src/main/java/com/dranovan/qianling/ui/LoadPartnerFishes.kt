/*
 * Returns only the fish list, the second element of Api.me's pair.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem

internal suspend fun loadPartnerFishes(token: String): List<FishItem> =
    Api.me(token).second
