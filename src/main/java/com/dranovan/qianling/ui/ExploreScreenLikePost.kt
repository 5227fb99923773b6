/*
 * Sends one like request for a post and returns the API's Boolean result unchanged.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal suspend fun likePostOnce(token: String, postId: Long): Boolean = Api.likePost(token, postId)
