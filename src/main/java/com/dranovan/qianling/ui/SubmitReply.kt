/*
 * Posts a reply on the IO dispatcher, then reloads the post and its replies and stores the results
 * in the shared states.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.PostDetail
import com.dranovan.qianling.data.ReplyItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitReply(
  token: String, postId: Long, text: String,
  detail: MutableState<PostDetail?>,
  replies: MutableState<List<ReplyItem>>,
  input: MutableState<String>,
  msg: MutableState<String>,
) {
  // If posting fails, msg gets the exception message or the fallback text, and the method returns
  // without reloading, so the input is kept.
  try {
    withContext(Dispatchers.IO) { postReplyAction(token, postId, text) }
  } catch (e: Exception) { msg.value = e.message ?: "回复失败"; return }
  // If posting succeeded but the reload fails, only msg changes; input, detail and replies keep
  // their old values.
  try {
    val (pd, list) = withContext(Dispatchers.IO) { loadPostDetail(token, postId) }
    detail.value = pd; replies.value = list; input.value = ""; msg.value = ""
  } catch (e: Exception) { msg.value = e.message ?: "回复失败" }
}
