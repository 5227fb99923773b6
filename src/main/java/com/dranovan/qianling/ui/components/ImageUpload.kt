/*
 * Reads a picked image and sends it through sendAttachment as MEDIA_IMG under a generated name.
 */
package com.dranovan.qianling.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// 选图后：在 IO 线程读出图片字节，作为 [[img]] 附件发送。
suspend fun uploadPickedImage(
    ctx: Context, uri: Uri, token: String,
    uploading: MutableState<Boolean>,
    onSendText: suspend (String) -> Unit,
    onError: (String) -> Unit,
) {
    val bytes = readImageBytes(ctx, uri)
    // On null, report the error and stop, so sendAttachment is skipped.
    if (bytes == null) { onError("这张图读不出来"); return }
    // 按当前时间戳起 jpg 文件名
    val vaultName = "chat_${System.currentTimeMillis()}.jpg"
    // With currentTimeMillis at 1234 the name sent is chat_1234.jpg, whatever the source image was
    // called.
    sendAttachment(
        uploading, token, MEDIA_IMG, vaultName, bytes,
        onSendText, onError,
    )
}
