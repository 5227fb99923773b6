/*
 * Fetches a partner's state from the API using the token and the fish item's id.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerState

internal suspend fun loadPartnerState(token: String, fish: FishItem): PartnerState {
    return Api.partnerState(token, fish.id)
}
