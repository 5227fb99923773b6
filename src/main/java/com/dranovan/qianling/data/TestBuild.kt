package com.dranovan.qianling.data

/** 测试版信息 */
data class TestBuild(
    val code: Int = 0,
    val name: String = "",
    val file: String = "",
    val size: Long = 0,
    val notes: String = "",
    val at: Long = 0,
)
