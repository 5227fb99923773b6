package com.dranovan.qianling.data

// 一条鱼.
data class FishItem(
    val id: String, val name: String, val intro: String,
    val ownerName: String = "",
    val keySet: Boolean = false, val keyKind: String = "",
    val awake: Boolean = false,
    val mode: String = "chat",
    val persona: String = "",
    val uid: Int = 0,
    val avatar: String = "",
    val replyLen: String = "normal",
    val replyThink: Boolean = false,    // 思考
    val replyPlugins: Boolean = true,   // 插件
    val kind: String? = null,           // 种类（companion = 陪伴）
    val species: String = "",           // 品种（dog、jelly…）
)
