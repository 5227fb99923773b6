/*
 * Renders the reply form inside a lazy list: a text field bound to the shared input state and a
 * button that hands trimmed text to submitReply in the caller's coroutine scope. The same detail,
 * replies, input and msg states are then updated by submitReply.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.PostDetail
import com.dranovan.qianling.data.ReplyItem
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QPrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ReplyInputItem(
  scope: CoroutineScope, token: String, postId: Long,
  input: MutableState<String>,
  detail: MutableState<PostDetail?>,
  replies: MutableState<List<ReplyItem>>,
  msg: MutableState<String>,
) {
  QField(input.value, { input.value = it }, "回一句…")
  Spacer(Modifier.height(8.dp))
  // Only the trimmed copy is sent, so "  hi " posts "hi", while "   " launches nothing; the field
  // itself is cleared later by submitReply, not here.
  QPrimaryButton("回 复", { val t = input.value.trim(); if (t.isNotEmpty()) scope.launch { submitReply(token, postId, t, detail, replies, input, msg) } })
  Spacer(Modifier.height(16.dp))
}
