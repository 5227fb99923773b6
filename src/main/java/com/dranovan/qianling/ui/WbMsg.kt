/*
 * Holds one message: who sent it and its text, with optional tool, status and media details that
 * all have defaults.
 */
package com.dranovan.qianling.ui

data class WbMsg(
    val mine: Boolean,
    val text: String,
    val tools: List<String> = emptyList(),
    val failed: Boolean = false,            // 这条回复失败了
    val kind: String = "text",              // 消息类型，默认 text
    val toolName: String = "",              // 工具名
    val running: Boolean = false,           // 是否仍在执行
    val media: String? = null,              // 媒体路径
    val fileName: String = ""               // 显示用的文件名
)
