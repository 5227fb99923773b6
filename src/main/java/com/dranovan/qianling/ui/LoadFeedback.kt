/*
 * Forwards the token to Api.feedback and returns its feedback list paired with an Int.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FeedbackItem

suspend fun loadFeedback(token: String): Pair<List<FeedbackItem>, Int> = Api.feedback(token)
