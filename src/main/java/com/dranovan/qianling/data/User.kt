package com.dranovan.qianling.data

/** 账号资料（Api.toUser 读出的字段）。 */
data class User(
    val id: String, val uid: Int, val username: String, val nickname: String,
    val email: String = "", val phone: String = "", val avatar: String = "",
    val role: String = "user", val mutedUntil: Long = 0,
    val address: String = "", val signature: String = "",
)
