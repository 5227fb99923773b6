/*
 * Fetches the explore statistics with one API call, and errors propagate to the caller.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ExploreStats

internal suspend fun loadStatsOnce(token: String): ExploreStats = Api.explore(token)
