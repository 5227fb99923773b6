package com.dranovan.qianling.data

import org.json.JSONArray

/** 插件：元信息 + 界面描述（ui）+ 槽位。 */
data class PluginItem(
    val key: String = "",
    val label: String = "",
    val desc: String = "",
    val version: String = "",
    val by: String = "",
    val ui: JSONArray? = null,
    val slot: List<String> = emptyList(),
)
