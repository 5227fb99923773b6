package com.dranovan.qianling.data

/**
 * "私聊素材"快照：
 *  ① [system] 鱼的系统提示词
 *  ② [messages] 社区消息，每条为 (名字, 内容)
 * 附 [replyLen]/[replyThink]/[replyPlugins] 等回复参数。
 */
data class FishChatMaterial(
    val system: String,
    val messages: List<Pair<String, String>>,
    val replyLen: String = "normal",
    val replyThink: Boolean = false,
    val replyPlugins: Boolean = true,
)
