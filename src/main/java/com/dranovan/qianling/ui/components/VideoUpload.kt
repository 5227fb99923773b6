/*
 * Reads a picked video and sends it through sendAttachment as MEDIA_VIDEO under a timestamped .mp4
 * name.
 */
package com.dranovan.qianling.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// 选视频后：在 IO 线程读原始字节，作 [[video]] 附件发出。
suspend fun uploadPickedVideo(
    ctx: Context, uri: Uri, token: String,
    uploading: MutableState<Boolean>,
    onSendText: suspend (String) -> Unit,
    onError: (String) -> Unit,
) {
    val bytes = readVideoBytes(ctx, uri)
    // An unreadable video is reported through onError, and the function returns without sending.
    if (bytes == null) { onError("这段视频读不出来"); return }
    // With the clock at 1234 ms this yields chat_1234.mp4.
    val vaultName = "chat_${System.currentTimeMillis()}.mp4"
    sendAttachment(
        uploading, token, MEDIA_VIDEO, vaultName, bytes,
        onSendText, onError,
    )
}
