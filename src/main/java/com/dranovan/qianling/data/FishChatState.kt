package com.dranovan.qianling.data

/** 私聊（@鱼）的当前对话状态；[pending] 表示回复尚未到达。 */
data class FishChatState(
    val fish: FishItem? = null,
    val messages: List<FishChatMsg> = emptyList(),
    val pending: Boolean = false,
)
