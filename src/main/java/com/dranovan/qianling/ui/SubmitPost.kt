/*
 * Builds a post from the form state, sends it with Api.createPost on the IO dispatcher and then
 * calls onDone. Any exception's message, or a fallback, goes to msg, and the finally block clears
 * busy on every exit, the early empty-post return included.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.data.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitPost(
    token: String,
    attachments: MutableState<List<Attach>>,
    body: MutableState<String>,
    links: MutableState<List<String>>,
    title: MutableState<String>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    try {
        // Images and other files are sent separately; links are appended to the body text.
        val images = attachments.value.filter { it.isImage }.map { it.url }
        val files = attachments.value.filter { !it.isImage }.map { it.url }
        // With body "hi" and one link a, the body becomes "hi", a blank line and "🔗 a"; a blank
        // body drops the separator.
        val linkBlock = if (links.value.isNotEmpty()) {
            (if (body.value.isNotBlank()) "\n\n" else "") +
                links.value.joinToString("\n") { "🔗 $it" }
        } else ""
        val finalBody = (body.value.trim() + linkBlock).trim()
        if (finalBody.isBlank() && title.value.isBlank()) {
            msg.value = "写点什么再发"; return
        }
        withContext(Dispatchers.IO) {
            Api.createPost(token, title.value.trim(), finalBody, images, files)
        }
        onDone()
    } catch (e: Exception) { msg.value = e.message ?: "发帖失败" }
    finally { busy.value = false }
}
