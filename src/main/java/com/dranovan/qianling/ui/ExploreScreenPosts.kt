/*
 * Fetches the post list with one API call, and any exception reaches the caller.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostItem

internal suspend fun loadPostsOnce(token: String): List<PostItem> = Api.posts(token)
