package com.dranovan.qianling.game

/** 安装进度：state 为 downloading / ready / error；bytes/total 是已下/总字节，error 是失败原因。 */
data class GameState(
    val state: String,
    val version: String,
    val bytes: Long,
    val total: Long,
    val error: String = "",
)
