/*
 * Searches chat messages matching the query through the API, passing the token.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal suspend fun searchChatHits(token: String, q: String): List<Api.ChatHit> =
    Api.searchChat(token, q)
