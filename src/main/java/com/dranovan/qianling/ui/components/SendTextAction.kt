/*
 * Passes the text unchanged to onSendText and suspends until it returns.
 */
package com.dranovan.qianling.ui.components

// 发文字消息——直接把文本发出去。
suspend fun sendTextAction(
    onSendText: suspend (String) -> Unit,
    t: String,
) {
    onSendText(t)
}
