package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.components.readAtMost

/** 读用户选的一个附件并上传：返回 (原文件名, 上传接口的返回值)。任一步失败抛异常。 */
internal suspend fun uploadAttachment(uri: Uri, ctx: Context, token: String): Pair<String, String> {
    val disp = composePostDisplayName(ctx, uri)
    // At most one byte past the limit is read, so a long video is refused without being held whole.
    val bytes = (ctx.contentResolver.openInputStream(uri)?.use { it.readAtMost(8 * 1024 * 1024 + 1) }
        ?: throw RuntimeException("这个文件读不到"))
    // The limit is 8 * 1024 * 1024 = 8,388,608 bytes, so a file of exactly that size passes.
    if (bytes.size > 8 * 1024 * 1024) throw RuntimeException("单个文件最多 8 MB")
    val url = Api.upload(token, disp, bytes)
    return Pair(disp, url)
}
