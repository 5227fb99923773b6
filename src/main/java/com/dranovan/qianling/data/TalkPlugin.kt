package com.dranovan.qianling.data

/** 用户的说话方式插件：手机本地存，开着的会被拼进提示词。 */
data class TalkPlugin(
    val id: String,
    val name: String,
    val content: String,
    val enabled: Boolean = true,
)
