package com.dranovan.qianling.game

/**
 * 游戏清单里的一个游戏包。支持单文件游戏（一个 index.html）
 * 和多文件游戏（入口 html + 同目录其他文件），下载后都放在私有目录。
 */
data class GamePack(
    val id: String,
    val label: String,
    val version: String,
    val entry: String,
    val notes: String,
    val totalBytes: Long,
    val files: List<GameFile>,
)
