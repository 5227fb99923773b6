/*
 * Wraps a sticker name as text, so "smile" becomes [sticker:smile], and sends it.
 */
package com.dranovan.qianling.ui.components

// 发贴纸——合成一条 `[sticker:名字]` 走标准发消息通道。
suspend fun sendStickerAction(
    onSendText: suspend (String) -> Unit,
    name: String,
) {
    onSendText("[sticker:$name]")
}
