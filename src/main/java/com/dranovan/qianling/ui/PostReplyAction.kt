/*
 * Sends the reply text for a post through Api.replyPost, and any exception reaches the caller.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal suspend fun postReplyAction(token: String, postId: Long, text: String) {
    Api.replyPost(token, postId, text)
}
