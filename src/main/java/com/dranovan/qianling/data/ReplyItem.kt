package com.dranovan.qianling.data

/** 一条回复 */
data class ReplyItem(
    val id: Long = 0,
    val authorName: String = "",
    val body: String = "",
)
