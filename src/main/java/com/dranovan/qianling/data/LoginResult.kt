package com.dranovan.qianling.data

/** 登录 / 注册的结果：token + 账号。 */
data class LoginResult(val token: String, val user: User)
