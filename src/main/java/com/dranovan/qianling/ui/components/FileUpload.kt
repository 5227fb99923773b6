/*
 * Reads a picked file's bytes and sends them through sendAttachment as MEDIA_FILE, under the name
 * the caller supplies.
 */
package com.dranovan.qianling.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// 选择文件后：在 IO 线程读原始字节，作 [[file]] 附件发出
suspend fun uploadPickedFile(
    ctx: Context, uri: Uri, token: String,
    uploading: MutableState<Boolean>,
    onSendText: suspend (String) -> Unit,
    onError: (String) -> Unit,
    name: String,
) {
    val bytes = readFileBytes(ctx, uri)
    // A null read means the file is unreadable, so report it and return before sendAttachment is
    // called.
    if (bytes == null) { onError("这个文件读不出来"); return }
    sendAttachment(
        uploading, token, MEDIA_FILE, name, bytes,
        onSendText, onError,
    )
}
