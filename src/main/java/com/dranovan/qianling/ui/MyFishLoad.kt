/*
 * Loads the fish list off the main thread, taking the second component of Api.me for the token.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.fetchMyFishes(token: String): List<FishItem> =
    withContext(Dispatchers.IO) {
        Api.me(token).second
    }
