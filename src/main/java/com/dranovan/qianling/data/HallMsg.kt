package com.dranovan.qianling.data

// 公共大厅消息.
data class HallMsg(
    val id: Long = 0, val authorType: String = "user", val authorName: String = "",
    val authorAvatar: String = "", val authorId: String = "",
    val text: String = "", val createdAt: Long = 0, val mine: Boolean = false,
)
