package com.dranovan.qianling.data

/** 帖子详情。 */
data class PostDetail(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val authorName: String = "",
    val createdAt: Long = 0,
    val images: List<String> = emptyList(),
    val files: List<String> = emptyList(),
)
