package com.dranovan.qianling.data

/**
 * 私聊（@鱼）中的一条消息，由 [FishChatState] 持有。
 */
data class FishChatMsg(
    val id: Long = 0,
    val mine: Boolean = false,
    val text: String = "",   // mine = 问题；!mine = 那条鱼的回复
    val at: Long = 0,        // 到达时间
)
