package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.User

/**
 * 把新头像数据提交给 Api.updateProfile，返回更新后的用户对象。
 */
suspend fun profileUpdate(token: String, data: String): User =
    Api.updateProfile(token, avatar = data)
