package com.dranovan.qianling.data

/** 「意见建议」条目 */
data class FeedbackItem(
    val id: Long = 0,
    val username: String = "",
    val text: String = "",
    val createdAt: Long = 0,
    val read: Boolean = false,
)
