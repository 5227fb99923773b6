package com.dranovan.qianling.data

/** 搭子的一条记忆。 */
data class PartnerMemory(
    val id: Long, val text: String, val tags: String,
    val importance: Int, val source: String, val createdAt: Long,
)
