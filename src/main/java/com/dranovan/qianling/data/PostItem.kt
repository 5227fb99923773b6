package com.dranovan.qianling.data

/** 帖子条目。 */
data class PostItem(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val author: String = "",
    val images: List<String> = emptyList(),
    val files: List<String> = emptyList(),
)
