/*
 * Suspending pass-through that hands the token to Api.posts and returns its PostItem list as is.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostItem

suspend fun fetchPosts(token: String): List<PostItem> = Api.posts(token)
