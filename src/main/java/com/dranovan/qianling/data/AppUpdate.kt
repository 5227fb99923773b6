package com.dranovan.qianling.data

/** 版本更新信息。 */
data class AppUpdate(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notes: String = "",
    val size: Long = 0,
)
