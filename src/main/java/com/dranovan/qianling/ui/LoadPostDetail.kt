/*
 * Exposes the post-detail request to the UI layer by handing the token and post id to
 * Api.postDetail and returning its detail and reply list together.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostDetail
import com.dranovan.qianling.data.ReplyItem

internal suspend fun loadPostDetail(token: String, postId: Long): Pair<PostDetail, List<ReplyItem>> = Api.postDetail(token, postId)
