package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.User

/** 密保绑定：调用 Api.setSecurity 并返回其结果 User。 */
internal fun bindSecurity(token: String, kind: String, pass: String, value: String): User =
    Api.setSecurity(token, kind, pass, value)
