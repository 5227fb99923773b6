/*
 * Fetches a post's detail and its reply list as one pair from a single API call.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostDetail
import com.dranovan.qianling.data.ReplyItem

internal suspend fun loadPostDetailPairOnce(token: String, postId: Long): Pair<PostDetail, List<ReplyItem>> =
    Api.postDetail(token, postId)
